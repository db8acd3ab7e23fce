/*
 * Carries out the consequence of a flagged chat message or a staff decision on an existing case.
 * handle() branches on the CaseAction: a warning, an automatic mute or an automatic kick. Each
 * branch records the outcome through CaseManager under the handler "SYSTEM". Messages, sounds,
 * broadcasts and automatic kicks are handed to the Bukkit scheduler to run on the main thread,
 * while mutes and case resolution run on the calling thread. After the branch, the resolved case
 * is read back and posted to the Discord webhook when severity allows. The staff methods resolve
 * the same way but record the staff member's UUID and name as the handler.
 */
package plg.gavelry.cases;

import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Sound;
import org.bukkit.entity.Player;

import plg.gavelry.config.CategoryConfig;
import plg.gavelry.config.GavelryConfig;
import plg.gavelry.gavelry.Gavelry;
import plg.gavelry.model.CaseAction;
import plg.gavelry.model.CaseStatus;
import plg.gavelry.model.FilterCategory;
import plg.gavelry.model.FilterResult;
import plg.gavelry.mute.MuteProvider;
import plg.gavelry.webhook.DiscordWebhook;

/**
 * Executes the outcome of a moderation decision: mute, kick, warn, or no player action.
 * Also handles immediate Discord notification.
 */
public class ActionHandler {

    private final Gavelry plugin;
    private final GavelryConfig config;
    private final MuteProvider muteProvider;
    private final CaseManager caseManager;
    private final DiscordWebhook webhook;
    private final Logger log;

    public ActionHandler(Gavelry plugin, GavelryConfig config, MuteProvider muteProvider,
                          CaseManager caseManager, DiscordWebhook webhook) {
        this.plugin = plugin;
        this.config = config;
        this.muteProvider = muteProvider;
        this.caseManager = caseManager;
        this.webhook = webhook;
        this.log = plugin.getLogger();
    }

    /**
     * Applies the action for a detected violation.
     *
     * @param player          the offending player
     * @param caseId          the already-created case ID
     * @param result          the filter result
     * @param action          the action to take
     * @param escalated       true if the action was upgraded due to repeat offender escalation
     * @param muteDurationMs  the mute duration to apply
     */
    public void handle(Player player, int caseId, FilterResult result,
                        CaseAction action, boolean escalated, long muteDurationMs) {
        FilterCategory category = result.category();
        // The category config is used only for its severity, which decides the Discord
        // notification below.
        CategoryConfig catConfig = config.getCategory(category);

        // Any action other than these three gets no player action, and the case is not resolved
        // here.
        switch (action) {
            case WARN_ONLY -> {
                sendWarning(player);
                resolveAsWarned(caseId, player);
            }
            case AUTO_MUTE -> applyMute(player, muteDurationMs, category, caseId, escalated);
            case AUTO_KICK -> applyKick(player, category, caseId);
            default -> { /* no player action */ }
        }

        // Discord — sent asynchronously
        int severity = catConfig.severity();
        // This runs after the switch, so the case read back already carries the resolution that
        // branch wrote. For example, severity 3 with a minimum of 2 is sent, and with a minimum of
        // 4 it is not. If the case can't be found, nothing is sent.
        if (config.isDiscordEnabled() && severity >= config.getDiscordMinSeverity()) {
            caseManager.getCase(caseId).ifPresent(c ->
                webhook.sendAsync(c, severity, config.isDiscordIncludeContext()));
        }

        // Logged at FINE, so it only appears when the logger level allows it.
        log.fine("Action " + action + (escalated ? " [ESCALATED]" : "") +
                 " applied to " + player.getName() + " for " + category + " (case #" + caseId + ")");
    }

    // ── Mute ─────────────────────────────────────────────────────────────────

    private void applyMute(Player player, long durationMs, FilterCategory category, int caseId, boolean escalated) {
        // The reason is built once and reused for the mute record and for both chat messages.
        String reason = buildReason(category, escalated);
        // The console sender is passed as the source, which marks the mute as automatic rather
        // than issued by staff.
        muteProvider.mute(player, durationMs, reason, plugin.getServer().getConsoleSender(), caseId);

        // Resolve the case immediately as AUTO_MUTE
        String dur = GavelryConfig.formatDuration(durationMs);
        // The formatted duration becomes the action parameter, so the stored case shows the same
        // text that players see.
        caseManager.resolveCase(caseId, CaseStatus.RESOLVED, "SYSTEM", "SYSTEM", "AUTO_MUTE", dur);

        broadcastMute(player.getName(), dur, reason);
    }

    private String buildReason(FilterCategory category, boolean escalated) {
        // These labels match the ones in applyKick, so a category renamed in one switch must be
        // renamed in the other.
        String label = switch (category) {
            case SLURS -> "Hate Speech / Slur";
            case PROFANITY -> "Profanity";
            case ADVERTISING -> "Advertising / Link";
            case SPAM -> "Spam";
        };
        return label + (escalated ? " (auto-mute, escalated)" : " (auto-mute)");
    }

    /**
     * Placeholders are filled in before scheduling, so the task only sends the messages. The
     * player is looked up by name when the task runs because they may have left. A blank broadcast
     * template skips the server-wide announcement.
     */
    private void broadcastMute(String playerName, String duration, String reason) {
        String muteMsg = config.getMessage("muted")
            .replace("{duration}", duration)
            .replace("{reason}", reason);

        String broadcastMsg = config.getMessage("mute-broadcast")
            .replace("{player}", playerName)
            .replace("{duration}", duration)
            .replace("{reason}", reason);

        // runTask defers this to the main server thread, since the caller may be on another
        // thread.
        plugin.getServer().getScheduler().runTask(plugin, () -> {
            Player online = plugin.getServer().getPlayerExact(playerName);
            if (online != null) {
                // Sound cue for the muted player
                online.playSound(online, Sound.BLOCK_ANVIL_LAND, 0.8f, 1.0f);
                online.sendMessage(parse(muteMsg));
            }
            if (!broadcastMsg.isBlank()) {
                plugin.getServer().broadcast(parse(broadcastMsg));
            }
        });
    }

    // ── Kick ─────────────────────────────────────────────────────────────────

    private void applyKick(Player player, FilterCategory category, int caseId) {
        // Unlike buildReason, this label has no "(auto-mute)" suffix and serves as both the stored
        // parameter and the kick reason.
        String label = switch (category) {
            case SLURS -> "Hate Speech / Slur";
            case PROFANITY -> "Profanity";
            case ADVERTISING -> "Advertising / Link";
            case SPAM -> "Spam";
        };

        // Resolve case as AUTO_KICK
        caseManager.resolveCase(caseId, CaseStatus.RESOLVED, "SYSTEM", "SYSTEM", "AUTO_KICK", label);

        // The screen is built on the calling thread, and only the kick itself is scheduled onto
        // the main thread.
        final Component kickScreen = buildKickScreen(label);
        plugin.getServer().getScheduler().runTask(plugin, () -> player.kick(kickScreen));
    }

    /**
     * The layout puts the title, a blank line, the kick notice, a blank line, then "Reason:" with
     * the reason in bold yellow.
     */
    private Component buildKickScreen(String reason) {
        return Component.text()
            .append(Component.text("Gavelry", NamedTextColor.GOLD, TextDecoration.BOLD))
            .append(Component.newline())
            .append(Component.newline())
            .append(Component.text("You have been kicked from this server.", NamedTextColor.RED, TextDecoration.BOLD))
            .append(Component.newline())
            .append(Component.newline())
            .append(Component.text("Reason: ", NamedTextColor.GRAY))
            .append(Component.text(reason, NamedTextColor.YELLOW, TextDecoration.BOLD))
            .build();
    }

    // ── Warning ───────────────────────────────────────────────────────────────

    private void sendWarning(Player player) {
        // The message text is looked up when the scheduled task runs, not when the warning is
        // requested.
        plugin.getServer().getScheduler().runTask(plugin, () ->
            player.sendMessage(parse(config.getMessage("filter-triggered"))));
    }

    private void resolveAsWarned(int caseId, Player player) {
        // A warning has no parameter, so null is stored.
        caseManager.resolveCase(caseId, CaseStatus.RESOLVED, "SYSTEM", "SYSTEM", "WARN", null);
    }

    // ── Staff actions ─────────────────────────────────────────────────────────

    public void staffMute(Player target, long durationMs, String reason,
                           Player staff, int caseId) {
        // The staff player is the mute source, and the case records their UUID and name as
        // handler. Otherwise this follows the same resolve-and-broadcast path as an automatic
        // mute.
        muteProvider.mute(target, durationMs, reason, staff, caseId);
        String dur = GavelryConfig.formatDuration(durationMs);
        caseManager.resolveCase(caseId, CaseStatus.RESOLVED,
                staff.getUniqueId().toString(), staff.getName(), "MUTE", dur);
        broadcastMute(target.getName(), dur, reason);
    }

    public void staffUnmute(Player target, Player staff, int caseId) {
        // No broadcast follows an unmute.
        muteProvider.unmute(target, staff);
        caseManager.resolveCase(caseId, CaseStatus.RESOLVED,
                staff.getUniqueId().toString(), staff.getName(), "UNMUTE", null);
    }

    public void staffKick(Player target, String reason, Player staff, int caseId) {
        // The case is resolved before the kick, and the kick is not scheduled, so it runs on the
        // calling thread.
        caseManager.resolveCase(caseId, CaseStatus.RESOLVED,
                staff.getUniqueId().toString(), staff.getName(), "KICK", reason);
        target.kick(buildKickScreen(reason));
    }

    public void staffDismiss(Player staff, int caseId) {
        // CaseManager also counts a dismissal against the matched pattern when the status is
        // DISMISSED.
        caseManager.resolveCase(caseId, CaseStatus.DISMISSED,
                staff.getUniqueId().toString(), staff.getName(), "DISMISS", null);
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private Component parse(String miniMessage) {
        // A null or blank template becomes an empty component, so a missing message key sends
        // nothing visible.
        if (miniMessage == null || miniMessage.isBlank()) return Component.empty();
        return MiniMessage.miniMessage().deserialize(miniMessage);
    }
}
