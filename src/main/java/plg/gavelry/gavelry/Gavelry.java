/*
 * Boots the moderation plugin and wires its subsystems together. onEnable reads config and
 * connects the database first, and disables the plugin if that fails. Otherwise it builds the mute
 * provider, chat buffer, detectors and pattern matcher, then hands these shared objects to the
 * case manager, action handler, GUIs, listeners and the gavelry command. Local pattern files are
 * loaded synchronously both at startup and in reloadPlugin, while remote URL lists are fetched
 * inline at startup but on an async task after a reload. onDisable tears down whatever was
 * created.
 */
package plg.gavelry.gavelry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

import plg.gavelry.cases.ActionHandler;
import plg.gavelry.cases.CaseManager;
import plg.gavelry.chat.ChatBuffer;
import plg.gavelry.chat.ChatListener;
import plg.gavelry.command.GavelryCommand;
import plg.gavelry.config.GavelryConfig;
import plg.gavelry.detection.LinkDetector;
import plg.gavelry.detection.PatternListLoader;
import plg.gavelry.detection.PatternMatcher;
import plg.gavelry.detection.SpamDetector;
import plg.gavelry.detection.TextNormalizer;
import plg.gavelry.gui.CaseDetailGui;
import plg.gavelry.gui.CaseListGui;
import plg.gavelry.gui.GuiListener;
import plg.gavelry.model.FilterCategory;
import plg.gavelry.mute.MuteProvider;
import plg.gavelry.mute.MuteProviderFactory;
import plg.gavelry.stats.StatsManager;
import plg.gavelry.storage.DatabaseManager;
import plg.gavelry.webhook.DiscordWebhook;

/**
 * Gavelry — immersive in-game chat moderation assistant.
 * Boots all subsystems in dependency order and wires them together.
 */
public final class Gavelry extends JavaPlugin {

    /**
     * Only config is set before the database check, so the other fields can still be null after a
     * failed connect; onDisable guards each one for that case.
     */
    private GavelryConfig config;
    private DatabaseManager db;
    private MuteProvider muteProvider;
    private PatternMatcher patternMatcher;
    private CaseManager caseManager;
    private ActionHandler actionHandler;
    /**
     * Built with contextBefore + contextAfter + 5 as its size, so settings of 10 and 5 give 20.
     */
    private ChatBuffer chatBuffer;

    /** Returns the plugin's JAR file. */
    public File getPluginFile() {
        return getFile();
    }

    @Override
    public void onEnable() {
        // Created first because every later step reads its values.
        this.config = new GavelryConfig(this);

        // 1. Database — must succeed before anything else
        db = new DatabaseManager(this);
        // The return keeps the rest of the wiring from running against a database that did not
        // connect.
        if (!db.connect()) {
            getLogger().severe("Failed to connect to database. Disabling plugin.");
            getServer().getPluginManager().disablePlugin(this);
            return;
        }

        // 2. Mute provider
        muteProvider = MuteProviderFactory.create(config.getMuteProvider(), db, getLogger());

        // 3. Chat buffer
        chatBuffer = new ChatBuffer(config.getContextBefore() + config.getContextAfter() + 5);

        // 4. Normalizer / detectors / matcher
        TextNormalizer normalizer = new TextNormalizer();
        LinkDetector linkDetector = new LinkDetector(config.getLinkAllowlist());
        SpamDetector spamDetector = new SpamDetector();

        // Patterns are loaded right after the matcher exists, and the diagnostic at the end of
        // onEnable reads the counts this load produces.
        patternMatcher = new PatternMatcher(config, normalizer, linkDetector, spamDetector);
        // With false, any remote lists are also fetched on this thread, so startup waits for them.
        loadPatterns(false); // synchronous on startup

        // 5. Case manager + action handler
        caseManager = new CaseManager(this, config, db, chatBuffer);
        // The webhook gets the configured URL as is; what it does with an empty URL is up to
        // DiscordWebhook.
        DiscordWebhook webhook = new DiscordWebhook(config.getDiscordWebhookUrl(), getLogger());
        actionHandler = new ActionHandler(this, config, muteProvider, caseManager, webhook);

        // 6. GUIs
        CaseListGui caseListGui = new CaseListGui(caseManager);
        CaseDetailGui caseDetailGui = new CaseDetailGui(caseManager, actionHandler, config);
        StatsManager statsManager = new StatsManager(db);

        // 7. Listeners
        ChatListener chatListener = new ChatListener(
                this, config, chatBuffer, patternMatcher, muteProvider, caseManager, actionHandler);
        getServer().getPluginManager().registerEvents(chatListener, this);

        GuiListener guiListener = new GuiListener(
                this, caseManager, actionHandler, caseListGui, caseDetailGui, muteProvider);
        getServer().getPluginManager().registerEvents(guiListener, this);

        // 8. Command
        GavelryCommand commandHandler = new GavelryCommand(
                this, config, caseManager, actionHandler, muteProvider,
                caseListGui, caseDetailGui, statsManager, patternMatcher);
        // getCommand returns null when the command is not declared in plugin.yml; the command is
        // then left without an executor, and no error is raised here.
        PluginCommand gavelryCmd = getCommand("gavelry");
        if (gavelryCmd != null) {
            gavelryCmd.setExecutor(commandHandler);
            gavelryCmd.setTabCompleter(commandHandler);
        }

        // 9. Scheduled tasks
        int retentionDays = config.getRetentionDays();
        // A retention of zero or less schedules no cleanup, so cases are never purged by this
        // task.
        if (retentionDays > 0) {
            // 20 ticks per second × 60 × 60 × 24 = 1,728,000 ticks, so the first cleanup runs a
            // day after enable and then once a day, off the main thread.
            long ticksPerDay = 20L * 60 * 60 * 24;
            getServer().getScheduler().runTaskTimerAsynchronously(
                    this, () -> db.cleanupOldCases(retentionDays), ticksPerDay, ticksPerDay);
        }

        getLogger().info("Gavelry enabled. Mute provider: " + muteProvider.name()
                + ". Enabled: " + config.isPluginEnabled()
                + ". Debug: " + config.isDebug());

        // Pattern diagnostic — warns loudly if any category loaded zero patterns
        boolean anyEmpty = false;
        // At startup remote lists were merged synchronously, so these counts include remote terms
        // as well as local ones.
        for (FilterCategory cat : FilterCategory.values()) {
            int count = patternMatcher.getPatterns(cat).size();
            if (count == 0) {
                anyEmpty = true;
                getLogger().severe("  [" + cat.name() + "] 0 patterns — rebuild the plugin JAR and restart!");
            } else {
                getLogger().info("  [" + cat.name() + "] " + count + " patterns loaded.");
            }
        }
        if (anyEmpty) {
            getLogger().severe("One or more filter categories are empty. "
                    + "Run './gradlew shadowJar' and redeploy the JAR, then restart the server.");
        }
    }

    @Override
    public void onDisable() {
        // The case manager and mute provider are shut down before the database they were given is
        // disconnected.
        if (caseManager != null) caseManager.shutdown();
        if (muteProvider != null) muteProvider.close();
        if (db != null) db.disconnect();
        getLogger().info("Gavelry disabled.");
    }

    /** Re-reads config and reloads pattern files. */
    public void reloadPlugin() {
        config.reload();
        // Local files replace the current sets immediately, and remote terms are merged in later
        // by a background task.
        loadPatterns(true); // remote lists are fetched asynchronously
        getLogger().info("Gavelry reloaded.");
    }

    // -------------------------------------------------------------------------

    private void loadPatterns(boolean asyncUrls) {
        // Sorts each category's configured entries into local paths and remote URLs, loads and
        // applies the local ones, then merges remote terms either inline or on an async task.
        PatternListLoader loader = new PatternListLoader(this);
        String additions = config.getCustomAdditionsFile();
        String exclusions = config.getCustomExclusionsFile();

        // Split each category's entries into local-resource paths and remote URL lists
        Map<FilterCategory, List<String>> localPaths = new EnumMap<>(FilterCategory.class);
        Map<FilterCategory, List<String>> urlPaths = new EnumMap<>(FilterCategory.class);
        for (FilterCategory cat : FilterCategory.values()) {
            List<String> local = new ArrayList<>();
            List<String> urls = new ArrayList<>();
            for (String p : config.getPatternFiles().getOrDefault(cat, List.of())) {
                (p.startsWith("http://") || p.startsWith("https://") ? urls : local).add(p);
            }
            // A category with no local entries falls back to patterns/<configKey>.txt, even when
            // it has URLs, so it still gets its bundled list.
            if (local.isEmpty()) local.add("patterns/" + cat.configKey() + ".txt");
            localPaths.put(cat, local);
            urlPaths.put(cat, urls);
        }

        // Synchronously load local/bundled files and apply — patterns are always available immediately
        for (FilterCategory cat : FilterCategory.values()) {
            // setPatterns replaces the whole set, so after a reload the previously merged remote
            // terms are gone until the background fetch adds them back.
            patternMatcher.setPatterns(cat, loader.loadLocalForCategory(
                    cat, localPaths.get(cat), additions, exclusions));
        }
        patternMatcher.setDebug(config.isDebug());

        boolean hasUrls = urlPaths.values().stream().anyMatch(l -> !l.isEmpty());
        // With no URL in any category, loading ends here and no fetch is started.
        if (!hasUrls) return;

        if (asyncUrls) {
            getLogger().info("[Gavelry] Fetching remote pattern lists in background...");
            // The task calls mergeUrlPatterns, which reads and replaces pattern sets from the
            // scheduler's async thread.
            getServer().getScheduler().runTaskAsynchronously(this, () -> mergeUrlPatterns(loader, urlPaths));
        } else {
            getLogger().info("[Gavelry] Fetching remote pattern lists (may take a few seconds)...");
            mergeUrlPatterns(loader, urlPaths);
        }
    }

    /**
     * For each category with URLs, fetches their terms and adds them after the current set. An
     * empty fetch leaves that category untouched.
     */
    private void mergeUrlPatterns(PatternListLoader loader, Map<FilterCategory, List<String>> urlPaths) {
        for (FilterCategory cat : FilterCategory.values()) {
            List<String> urls = urlPaths.get(cat);
            if (urls.isEmpty()) continue;
            Set<String> fetched = loader.fetchUrlPatterns(urls);
            if (!fetched.isEmpty()) {
                // Current patterns come first, and the fetched terms are added behind them with
                // duplicates dropped. With 100 local and 30 fetched terms, 10 of them already
                // present, the log shows +30 terms and 120 total, because it reports the fetched
                // size rather than the number of new terms.
                Set<String> merged = new LinkedHashSet<>(patternMatcher.getPatterns(cat));
                merged.addAll(fetched);
                // The read, merge and replace steps are not atomic with respect to other
                // setPatterns calls on the same category.
                patternMatcher.setPatterns(cat, Collections.unmodifiableSet(merged));
                getLogger().info("[Gavelry] Remote patterns merged for " + cat.name()
                        + ": +" + fetched.size() + " terms → " + merged.size() + " total");
            }
        }
    }
}
