package plg.gavelry.model;

import java.util.List;

/**
 * A moderation case created when a player triggers the chat filter.
 */
public record Case(
        int id,
        String playerUuid,
        String playerName,
        String flaggedMessage,
        FilterCategory category,
        String patternMatched,
        long createdAt,
        CaseStatus status,
        String handlerUuid,
        String handlerName,
        String actionTaken,
        String actionParameter,
        long resolvedAt,
        List<ChatMessage> context // messages surrounding the flagged one
) {
    public boolean isOpen() {
        // Only OPEN counts as open; RESOLVED and DISMISSED both count as closed.
        return status == CaseStatus.OPEN;
    }
}
