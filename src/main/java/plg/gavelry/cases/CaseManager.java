/*
 * Persists moderation cases through DatabaseManager and drives their context collection and
 * escalation checks. createCase inserts the case row and its pre-context, with the flagged line
 * marked. It also records an offense and a pattern trigger. The returned id, or -1 on failure, is
 * what later calls key on. registerPostContextCollector attaches a ContextCollector to a world's
 * ChatBuffer and uses a single daemon timer thread to finish it after a timeout. resolveCase
 * writes the outcome and counts dismissals against the matched pattern, while shouldEscalate
 * compares offenses in a rolling 24-hour window with the category threshold. shutdown stops the
 * timer thread.
 */
package plg.gavelry.cases;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.bukkit.entity.Player;

import plg.gavelry.chat.ChatBuffer;
import plg.gavelry.chat.ContextCollector;
import plg.gavelry.config.GavelryConfig;
import plg.gavelry.gavelry.Gavelry;
import plg.gavelry.model.Case;
import plg.gavelry.model.CaseStatus;
import plg.gavelry.model.ChatMessage;
import plg.gavelry.model.FilterCategory;
import plg.gavelry.model.FilterResult;
import plg.gavelry.storage.DatabaseManager;

/**
 * Creates open cases, manages post-context collection timers,
 * and processes case resolutions.
 */
public class CaseManager {

    private final Gavelry plugin;
    private final GavelryConfig config;
    private final DatabaseManager db;
    private final ChatBuffer chatBuffer;
    private final Logger log;

    /**
     * A single daemon thread runs every timeout in turn and does not keep the JVM alive on its
     * own.
     */
    private final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "gavelry-context-timer");
            t.setDaemon(true);
            return t;
        });

    public CaseManager(Gavelry plugin, GavelryConfig config,
                       DatabaseManager db, ChatBuffer chatBuffer) {
        this.plugin = plugin;
        this.config = config;
        this.db = db;
        this.chatBuffer = chatBuffer;
        this.log = plugin.getLogger();
    }

    // ── Case creation ─────────────────────────────────────────────────────────

    /**
     * Creates a new open case, stores its pre-context and records the offense.
     *
     * @param player         the offending player
     * @param flaggedMessage the message that triggered the filter
     * @param result         the filter result
     * @param preContext     pre-context messages already buffered
     * @return the new case id, or -1 on failure
     */
    public int createCase(Player player, String flaggedMessage,
                           FilterResult result, List<ChatMessage> preContext) {
        // One timestamp is taken as the case's creation time.
        long now = System.currentTimeMillis();

        int caseId = db.insertCase(
            player.getUniqueId().toString(),
            player.getName(),
            flaggedMessage,
            result.category(),
            result.patternMatched(),
            now
        );

        // When the insert fails, no context, offense or pattern statistics are written for the
        // message.
        if (caseId < 0) return -1;

        // Persist pre-context messages
        List<ChatMessage> context = new ArrayList<>(preContext);

        // Mark the flagged message itself in context if not already marked
        for (int i = 0; i < context.size(); i++) {
            if (context.get(i).message().equals(flaggedMessage) &&
                context.get(i).senderName().equals(player.getName())) {
                if (!context.get(i).flagged()) {
                    context.set(i, new ChatMessage(
                        context.get(i).senderName(),
                        context.get(i).senderUuid(),
                        context.get(i).message(),
                        context.get(i).timestamp(),
                        true));
                }
                break;
            }
        }

        // This runs even for an empty context list.
        db.insertContextMessages(caseId, context);

        // Record offense
        db.recordOffense(player.getUniqueId().toString(), result.category());

        // Increment pattern stats
        if (result.patternMatched() != null) {
            // Only runs when a pattern was matched, since the statistic is keyed by pattern and
            // category.
            db.incrementPatternTrigger(result.patternMatched(), result.category());
        }

        log.info("Case #" + caseId + " created for " + player.getName() +
                 " [" + result.category() + "] pattern: " + result.patternMatched());

        return caseId;
    }

    /**
     * Starts post-context collection for a case.
     * The ContextCollector is registered on the world's chat buffer and is finished
     * after the timeout if it is still active.
     */
    public void registerPostContextCollector(String world, int caseId, int maxMessages, int timeoutMinutes) {
        // Collected messages are stored under the same case id as the pre-context, and an empty
        // batch writes nothing.
        ContextCollector collector = new ContextCollector(caseId, maxMessages, postMessages -> {
            if (!postMessages.isEmpty()) {
                db.insertContextMessages(caseId, postMessages);
            }
        });

        // The collector is registered before the timeout is scheduled, so messages sent right away
        // are still captured.
        chatBuffer.register(world, collector);

        // Schedule timeout
        scheduler.schedule(() -> {
            // The timeout only acts if the collector is still active; one that is no longer active
            // is left alone.
            if (collector.isActive()) {
                collector.finish();
                chatBuffer.unregister(world, collector);
            }
        }, timeoutMinutes, TimeUnit.MINUTES);
    }

    // ── Case resolution ───────────────────────────────────────────────────────

    public boolean resolveCase(int caseId, CaseStatus status,
                                String handlerUuid, String handlerName,
                                String actionTaken, String actionParameter) {
        boolean ok = db.resolveCase(caseId, status, handlerUuid, handlerName, actionTaken, actionParameter);
        // The dismissal is counted only after a successful update, and the case is read back to
        // get its pattern and category.
        if (ok && status == CaseStatus.DISMISSED) {
            // Track dismissal for pattern stats
            db.getCase(caseId).ifPresent(c -> {
                if (c.patternMatched() != null) {
                    db.incrementPatternDismissal(c.patternMatched(), c.category());
                }
            });
        }
        return ok;
    }

    public boolean reopenCase(int caseId) {
        // Reopening does not reverse a dismissal already counted against the pattern.
        return db.reopenCase(caseId);
    }

    // ── Queries ───────────────────────────────────────────────────────────────

    public Optional<Case> getCase(int caseId) {
        return db.getCase(caseId);
    }

    public List<Case> getOpenCases() {
        return db.getOpenCases();
    }

    public List<Case> getAllRecentCases(int limit) {
        return db.getAllRecentCases(limit);
    }

    public List<Case> getCasesForPlayer(String playerUuid) {
        return db.getCasesForPlayer(playerUuid);
    }

    public int getOpenCaseCount() {
        return db.getOpenCaseCount();
    }

    // ── Escalation ────────────────────────────────────────────────────────────

    /**
     * Returns true if the player has crossed the escalation threshold for this category,
     * within the last 24 hours.
     */
    public boolean shouldEscalate(Player player, FilterCategory category) {
        int threshold = config.getCategory(category).escalateAfter();
        // A threshold of zero or less turns escalation off for this category.
        if (threshold <= 0) {
            log.fine("[Gavelry] Escalation disabled for " + category +
                     " (escalate-after=" + threshold + ")");
            return false;
        }
        // The window is rolling. With escalate-after set to 3, three offenses in the last 24 hours
        // escalate, and two do not. Any offense recorded by createCase before this call is
        // included in the count.
        long since = System.currentTimeMillis() - TimeUnit.HOURS.toMillis(24);
        int count = db.getOffenseCount(player.getUniqueId().toString(), category, since);
        boolean escalate = count >= threshold;
        log.info("[Gavelry] Escalation check: " + player.getName() +
                 " [" + category + "] offenses-24h=" + count +
                 " threshold=" + threshold +
                 " → " + (escalate ? "ESCALATE to " + config.getCategory(category).escalatedAction()
                                   : "no escalation"));
        return escalate;
    }

    public void shutdown() {
        // Pending timeouts are dropped, so collectors still active at shutdown are never finished
        // by the timer.
        scheduler.shutdownNow();
    }
}
