/*
 * Flags a chat message as a duplicate, caps-heavy or symbol-heavy, or returns null. check prunes a
 * per-player history to the configured window, counts earlier matches, then appends the stripped,
 * lowercased message. The caps and symbol tests read the raw text, and clearHistory empties one
 * player's history.
 */
package plg.gavelry.detection;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import plg.gavelry.config.CategoryConfig;

public class SpamDetector {

    /**
     * Holds per-player deques, oldest first; a record is dropped when it ages out on a later
     * check, when MAX_HISTORY trims it, or when clearHistory runs.
     */
    private final Map<String, Deque<MessageRecord>> history = new ConcurrentHashMap<>();
    private static final int MAX_HISTORY = 20;

    public enum SpamReason {
        DUPLICATE,
        EXCESSIVE_CAPS,
        SYMBOL_FLOOD
    }

    public SpamReason check(String playerUuid, String message, CategoryConfig config) {
        long now = System.currentTimeMillis();
        long windowMs = config.duplicateWindowSeconds() * 1000L;

        Deque<MessageRecord> records = history.computeIfAbsent(playerUuid, k -> new ArrayDeque<>());

        long cutoff = now - windowMs;
        records.removeIf(r -> r.timestamp() < cutoff);

        String normalizedMsg = message.strip().toLowerCase();
        long duplicates = records.stream()
                .filter(r -> r.message().equals(normalizedMsg))
                .count();

        // Counts only earlier entries, so with duplicateLimit 2 the third identical message in the
        // window is flagged. History holds at most 20 entries, so a limit above 20 is never
        // reached.
        if (duplicates >= config.duplicateLimit()) {
            records.addLast(new MessageRecord(normalizedMsg, now));
            trim(records);
            return SpamReason.DUPLICATE;
        }

        records.addLast(new MessageRecord(normalizedMsg, now));
        trim(records);

        if (message.length() >= config.capsMinLength()) {
            long upperCount = message.chars().filter(c -> c >= 'A' && c <= 'Z').count();
            int lettersTotal = (int) message.chars().filter(Character::isLetter).count();
            if (lettersTotal > 0) {
                // Integer percent of all letters, where only A–Z counts as uppercase: "HELLO
                // there" gives 5 of 10, which is 50.
                int pct = (int) (upperCount * 100 / lettersTotal);
                if (pct >= config.capsThreshold()) {
                    return SpamReason.EXCESSIVE_CAPS;
                }
            }
        }

        long symbolCount = message.chars().filter(c -> !Character.isLetterOrDigit(c) && c != ' ').count();
        // Spaces are not symbols: "!!!???" gives 6 of 6, which is 100 and over 50.
        if (message.length() >= 6 && (symbolCount * 100 / message.length()) > 50) {
            return SpamReason.SYMBOL_FLOOD;
        }

        return null;
    }

    private void trim(Deque<MessageRecord> records) {
        while (records.size() > MAX_HISTORY) {
            records.pollFirst();
        }
    }

    public void clearHistory(String playerUuid) {
        history.remove(playerUuid);
    }

    private record MessageRecord(String message, long timestamp) {}
}
