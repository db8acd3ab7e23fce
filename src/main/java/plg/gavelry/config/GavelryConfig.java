/*
 * Reads the plugin's YAML configuration into typed fields and serves them through getters. The
 * constructor writes the bundled default file if none exists and then calls reload. Reload
 * re-reads the file and runs each section loader in turn. Every loader replaces its own fields
 * wholesale, so a reload discards earlier values. Missing sections fall back to built-in defaults,
 * and per-category settings become CategoryConfig records in an EnumMap. The static parseDuration
 * and formatDuration convert between duration strings and milliseconds, with -1 meaning permanent.
 */
package plg.gavelry.config;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

import plg.gavelry.gavelry.Gavelry;
import plg.gavelry.model.CaseAction;
import plg.gavelry.model.FilterCategory;

public class GavelryConfig {

    /**
     * Owning plugin; its config is reloaded and read on every reload call.
     */
    private final Gavelry plugin;
    private final Logger log;

    private boolean pluginEnabled;
    private boolean debug;
    /**
     * Always lower-case, because reload lower-cases whatever the file gives; the default is
     * builtin.
     */
    private String muteProvider;

    // Category configs
    private Map<FilterCategory, CategoryConfig> categories;

    // Pattern files
    private Map<FilterCategory, List<String>> patternFiles;
    /**
     * Fall back to patterns/custom-additions.txt and patterns/custom-exclusions.txt when unset.
     */
    private String customAdditionsFile;
    private String customExclusionsFile;

    // Advertising
    private List<String> linkAllowlist;

    // Case system
    private int contextBefore;
    private int contextAfter;
    private int contextTimeoutMinutes;
    private int retentionDays;

    // Discord
    private boolean discordEnabled;
    /**
     * An empty string when the key is unset, never null from the default path.
     */
    private String discordWebhookUrl;
    private int discordMinSeverity;
    private boolean discordIncludeContext;

    // LuckPerms
    private boolean luckPermsEnabled;
    /**
     * An empty list when the key is absent, since Bukkit's getStringList returns an empty list for
     * missing keys.
     */
    private List<String> luckPermsTrustedGroups;

    // Messages
    private Map<String, String> messages;

    /**
     * saveDefaultConfig runs first so that a config file exists before reload reads it. Every
     * field is filled by that first reload.
     */
    public GavelryConfig(Gavelry plugin) {
        this.plugin = plugin;
        this.log = plugin.getLogger();
        plugin.saveDefaultConfig();
        reload();
    }

    /**
     * reloadConfig re-reads the file from disk, so edits made while the server runs take effect.
     * The loaders write disjoint fields and only share the FileConfiguration, so their order
     * affects only the order of log lines.
     */
    public void reload() {
        plugin.reloadConfig();
        FileConfiguration cfg = plugin.getConfig();

        pluginEnabled = cfg.getBoolean("enabled", true);
        debug = cfg.getBoolean("debug", false);
        // The default applies only when the key is missing; a value such as BuiltIn becomes
        // builtin.
        muteProvider = cfg.getString("mute-provider", "builtin").toLowerCase();

        loadCategories(cfg);
        loadPatternFiles(cfg);
        loadAdvertisingConfig(cfg);
        loadCaseSystem(cfg);
        loadDiscord(cfg);
        loadLuckPerms(cfg);
        loadMessages(cfg);
    }

    /**
     * Starts from a fresh EnumMap, so nothing from an earlier load lingers. Without a categories
     * section, each category gets its built-in default. Inside a present category section, missing
     * keys take generic fallbacks (QUEUE_REVIEW, 10m, severity 5) rather than that category's
     * built-in values.
     */
    private void loadCategories(FileConfiguration cfg) {
        categories = new EnumMap<>(FilterCategory.class);
        ConfigurationSection cats = cfg.getConfigurationSection("categories");
        if (cats == null) {
            setDefaultCategories();
            return;
        }

        for (FilterCategory cat : FilterCategory.values()) {
            ConfigurationSection sec = cats.getConfigurationSection(cat.configKey());
            if (sec == null) {
                // A category with no subsection keeps its full built-in default instead of the
                // generic fallbacks below.
                categories.put(cat, getDefaultCategory(cat));
                continue;
            }
            boolean enabled = sec.getBoolean("enabled", true);
            CaseAction action = parseAction(sec.getString("action", "QUEUE_REVIEW"));
            long muteDurationMs = parseDuration(sec.getString("mute-duration", "10m"));
            int severity = sec.getInt("severity", 5);
            int escalateAfter = sec.getInt("escalate-after", 0);
            // The escalated action defaults to the parsed base action. With only action auto-mute
            // set, escalation also mutes. The escalated mute defaults to one day whatever the base
            // length is.
            CaseAction escalatedAction = parseAction(sec.getString("escalated-action", action.name()));
            long escalatedMuteMs = parseDuration(sec.getString("escalated-mute-duration", "1d"));
            int dupLimit = sec.getInt("duplicate-limit", 3);
            int dupWindow = sec.getInt("duplicate-window", 30);
            int capsThreshold = sec.getInt("caps-threshold", 70);
            int capsMinLength = sec.getInt("caps-min-length", 8);

            CategoryConfig catCfg = new CategoryConfig(
                    enabled, action, muteDurationMs, severity,
                    escalateAfter, escalatedAction, escalatedMuteMs,
                    dupLimit, dupWindow, capsThreshold, capsMinLength
            );
            categories.put(cat, catCfg);

            // Logged only for categories read from the file; defaulted ones produce no line.
            log.info("[Gavelry] Category " + cat.name()
                    + ": action=" + action
                    + " escalateAfter=" + escalateAfter
                    + " escalatedAction=" + escalatedAction);
        }
    }

    private void setDefaultCategories() {
        for (FilterCategory cat : FilterCategory.values()) {
            categories.put(cat, getDefaultCategory(cat));
        }
    }

    /**
     * The switch expression has no default branch, so it must name every FilterCategory constant;
     * a new constant needs a case here. SLURS uses -1 as its escalated mute length, which
     * formatDuration renders as permanent.
     */
    private CategoryConfig getDefaultCategory(FilterCategory cat) {
        return switch (cat) {
            case SLURS -> new CategoryConfig(true, CaseAction.AUTO_MUTE, TimeUnit.HOURS.toMillis(24), 10, 2,
                    CaseAction.AUTO_MUTE, -1, 3, 30, 70, 8);
            case PROFANITY -> new CategoryConfig(true, CaseAction.QUEUE_REVIEW, TimeUnit.MINUTES.toMillis(10), 3, 2,
                    CaseAction.AUTO_MUTE, TimeUnit.MINUTES.toMillis(30), 3, 30, 70, 8);
            case ADVERTISING -> new CategoryConfig(true, CaseAction.AUTO_MUTE, TimeUnit.HOURS.toMillis(1), 7, 2,
                    CaseAction.AUTO_KICK, TimeUnit.DAYS.toMillis(1), 3, 30, 70, 8);
            case SPAM -> new CategoryConfig(true, CaseAction.AUTO_MUTE, TimeUnit.MINUTES.toMillis(10), 2, 5,
                    CaseAction.AUTO_MUTE, TimeUnit.HOURS.toMillis(1), 3, 30, 70, 8);
        };
    }

    /**
     * With no patterns section, each category reads patterns/<configKey>.txt and the custom files
     * take their default paths. With a section, each category uses its listed files, or the same
     * default path when it lists none.
     */
    private void loadPatternFiles(FileConfiguration cfg) {
        patternFiles = new EnumMap<>(FilterCategory.class);
        ConfigurationSection patterns = cfg.getConfigurationSection("patterns");
        if (patterns == null) {
            for (FilterCategory cat : FilterCategory.values()) {
                patternFiles.put(cat, List.of("patterns/" + cat.configKey() + ".txt"));
            }
            customAdditionsFile = "patterns/custom-additions.txt";
            customExclusionsFile = "patterns/custom-exclusions.txt";
            return;
        }

        for (FilterCategory cat : FilterCategory.values()) {
            List<String> files = patterns.getStringList(cat.configKey());
            // getStringList yields an empty list for a missing key, so this covers both absent and
            // empty entries.
            if (files.isEmpty()) {
                files = List.of("patterns/" + cat.configKey() + ".txt");
            }
            patternFiles.put(cat, files);
        }
        customAdditionsFile = patterns.getString("custom-additions", "patterns/custom-additions.txt");
        customExclusionsFile = patterns.getString("custom-exclusions", "patterns/custom-exclusions.txt");
    }

    private void loadAdvertisingConfig(FileConfiguration cfg) {
        // An empty list when advertising.allowlist is unset.
        linkAllowlist = cfg.getStringList("advertising.allowlist");
    }

    private void loadCaseSystem(FileConfiguration cfg) {
        // Fallbacks are 20 before, 20 after, a 10-minute timeout and 90 retention days.
        contextBefore = cfg.getInt("case-system.context-before", 20);
        contextAfter = cfg.getInt("case-system.context-after", 20);
        contextTimeoutMinutes = cfg.getInt("case-system.context-timeout-minutes", 10);
        retentionDays = cfg.getInt("case-system.retention-days", 90);
    }

    private void loadDiscord(FileConfiguration cfg) {
        discordEnabled = cfg.getBoolean("discord.enabled", false);
        discordWebhookUrl = cfg.getString("discord.webhook-url", "");
        discordMinSeverity = cfg.getInt("discord.min-severity", 7);
        discordIncludeContext = cfg.getBoolean("discord.include-context", false);
    }

    private void loadLuckPerms(FileConfiguration cfg) {
        luckPermsEnabled = cfg.getBoolean("luckperms.enabled", false);
        luckPermsTrustedGroups = cfg.getStringList("luckperms.trusted-groups");
    }

    /**
     * Copies every direct key of the messages section as written. It then adds the five built-in
     * templates only where the file lacks them, so those keys always exist while file values win.
     * The templates use tag markup with {duration}, {reason}, {time} and {player} placeholders.
     */
    private void loadMessages(FileConfiguration cfg) {
        messages = new HashMap<>();
        ConfigurationSection msgSec = cfg.getConfigurationSection("messages");
        if (msgSec == null) {
            setDefaultMessages();
            return;
        }
        // getKeys(false) returns only direct children, so nested sections under messages are not
        // flattened into keys.
        for (String key : msgSec.getKeys(false)) {
            messages.put(key, msgSec.getString(key, ""));
        }
        messages.putIfAbsent("muted",
                "<dark_red><bold>You have been muted.</bold></dark_red> <gray>Duration: </gray>"
                + "<red><bold>{duration}</bold></red><gray>. Reason: </gray>"
                + "<yellow>{reason}</yellow>");
        messages.putIfAbsent("muted-reason",
                "<dark_red><bold>You are muted.</bold></dark_red> <gray>Reason: </gray>"
                + "<yellow>{reason}</yellow><newline><gray>Time remaining: </gray>"
                + "<red><bold>{time}</bold></red>");
        messages.putIfAbsent("mute-broadcast",
                "<dark_gray>[</dark_gray><gold><bold>Gavelry</bold></gold><dark_gray>]</dark_gray> "
                + "<white><bold>{player}</bold></white> <gray>has been muted for </gray>"
                + "<red><bold>{duration}</bold></red><gray>. Reason: </gray>"
                + "<yellow>{reason}</yellow>");
        messages.putIfAbsent("filter-triggered",
                "<gold><bold>⚠ Warning:</bold></gold> <white>Your message was removed.</white> "
                + "<gray>One more violation will result in a mute.</gray>");
        messages.putIfAbsent("mute-expired",
                "<green><bold>Your mute has expired.</bold></green> <gray>You can chat again.</gray>");
    }

    /**
     * Used when the messages section is missing. It holds the same five templates that
     * loadMessages adds with putIfAbsent, so both places must change together.
     */
    private void setDefaultMessages() {
        messages = new HashMap<>();
        messages.put("muted",
                "<dark_red><bold>You have been muted.</bold></dark_red> <gray>Duration: </gray>"
                + "<red><bold>{duration}</bold></red><gray>. Reason: </gray>"
                + "<yellow>{reason}</yellow>");
        messages.put("muted-reason",
                "<dark_red><bold>You are muted.</bold></dark_red> <gray>Reason: </gray>"
                + "<yellow>{reason}</yellow><newline><gray>Time remaining: </gray>"
                + "<red><bold>{time}</bold></red>");
        messages.put("mute-broadcast",
                "<dark_gray>[</dark_gray><gold><bold>Gavelry</bold></gold><dark_gray>]</dark_gray> "
                + "<white><bold>{player}</bold></white> <gray>has been muted for </gray>"
                + "<red><bold>{duration}</bold></red><gray>. Reason: </gray>"
                + "<yellow>{reason}</yellow>");
        messages.put("filter-triggered",
                "<gold><bold>⚠ Warning:</bold></gold> <white>Your message was removed.</white> "
                + "<gray>One more violation will result in a mute.</gray>");
        messages.put("mute-expired",
                "<green><bold>Your mute has expired.</bold></green> <gray>You can chat again.</gray>");
    }

    // === Parsing utilities ===

    public static long parseDuration(String s) {
        // Null or blank input means ten minutes. After trimming and lower-casing, perm or
        // permanent returns -1. Otherwise the last letter picks the unit, e.g. "2h" gives
        // 7,200,000 and "30s" gives 30,000. A bare number counts as seconds, so "45" gives 45,000.
        // An unparsable number falls back to ten minutes, e.g. "10ms" matches the s suffix and
        // leaves "10m", which fails to parse.
        if (s == null || s.isBlank()) return TimeUnit.MINUTES.toMillis(10);
        s = s.trim().toLowerCase();
        if (s.equals("permanent") || s.equals("perm")) return -1;
        try {
            if (s.endsWith("d")) return TimeUnit.DAYS.toMillis(Long.parseLong(s.substring(0, s.length() - 1)));
            if (s.endsWith("h")) return TimeUnit.HOURS.toMillis(Long.parseLong(s.substring(0, s.length() - 1)));
            if (s.endsWith("m")) return TimeUnit.MINUTES.toMillis(Long.parseLong(s.substring(0, s.length() - 1)));
            if (s.endsWith("s")) return TimeUnit.SECONDS.toMillis(Long.parseLong(s.substring(0, s.length() - 1)));
            return Long.parseLong(s) * 1000L;
        } catch (NumberFormatException e) {
            return TimeUnit.MINUTES.toMillis(10);
        }
    }

    public static String formatDuration(long ms) {
        // -1 reads as permanent, and any other value at or below zero reads as 0s.
        if (ms == -1) return "permanent";
        if (ms <= 0) return "0s";
        // Each unit is the remainder after the larger unit, and zero units are left out. Seconds
        // are dropped once there is a day, so 90,061,000 ms (1d 1h 1m 1s) gives "1d1h1m". Under
        // one second, e.g. 500 ms, the builder stays empty and the result is 0s.
        long days = TimeUnit.MILLISECONDS.toDays(ms);
        long hours = TimeUnit.MILLISECONDS.toHours(ms) % 24;
        long minutes = TimeUnit.MILLISECONDS.toMinutes(ms) % 60;
        long seconds = TimeUnit.MILLISECONDS.toSeconds(ms) % 60;
        StringBuilder sb = new StringBuilder();
        if (days > 0) sb.append(days).append("d");
        if (hours > 0) sb.append(hours).append("h");
        if (minutes > 0) sb.append(minutes).append("m");
        if (seconds > 0 && days == 0) sb.append(seconds).append("s");
        return sb.isEmpty() ? "0s" : sb.toString();
    }

    /**
     * Upper-cases with Locale.ROOT so the server's locale cannot change letter mapping, and turns
     * hyphens into underscores, so "auto-mute" matches AUTO_MUTE. Null or an unknown name yields
     * QUEUE_REVIEW; an unknown name also logs a warning.
     */
    private CaseAction parseAction(String s) {
        if (s == null) return CaseAction.QUEUE_REVIEW;
        try {
            return CaseAction.valueOf(s.toUpperCase(java.util.Locale.ROOT).replace("-", "_"));
        } catch (IllegalArgumentException e) {
            log.warning("Unknown action '" + s + "', defaulting to QUEUE_REVIEW");
            return CaseAction.QUEUE_REVIEW;
        }
    }

    // === Getters ===

    public boolean isPluginEnabled() { return pluginEnabled; }
    public boolean isDebug() { return debug; }
    public String getMuteProvider() { return muteProvider; }

    /**
     * After reload every category is in the map, so the fallback matters only if one is absent.
     * getOrDefault takes a value rather than a supplier, so the default record is built on every
     * call.
     */
    public CategoryConfig getCategory(FilterCategory cat) {
        return categories.getOrDefault(cat, getDefaultCategory(cat));
    }

    /**
     * Returns the stored map itself, which callers share until the next reload replaces it.
     */
    public Map<FilterCategory, List<String>> getPatternFiles() { return patternFiles; }
    public String getCustomAdditionsFile() { return customAdditionsFile; }
    public String getCustomExclusionsFile() { return customExclusionsFile; }

    public List<String> getLinkAllowlist() { return linkAllowlist; }

    public int getContextBefore() { return contextBefore; }
    public int getContextAfter() { return contextAfter; }
    public int getContextTimeoutMinutes() { return contextTimeoutMinutes; }
    public int getRetentionDays() { return retentionDays; }

    public boolean isDiscordEnabled() { return discordEnabled; }
    public String getDiscordWebhookUrl() { return discordWebhookUrl; }
    public int getDiscordMinSeverity() { return discordMinSeverity; }
    public boolean isDiscordIncludeContext() { return discordIncludeContext; }

    public boolean isLuckPermsEnabled() { return luckPermsEnabled; }
    public List<String> getLuckPermsTrustedGroups() { return luckPermsTrustedGroups; }

    /**
     * An unknown key gives an empty string rather than null; the five built-in keys always resolve
     * after reload.
     */
    public String getMessage(String key) { return messages.getOrDefault(key, ""); }
}
