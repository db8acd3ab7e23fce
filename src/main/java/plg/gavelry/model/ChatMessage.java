package plg.gavelry.model;

/**
 * A single chat message recorded for case context.
 */
public record ChatMessage(
        String senderName,
        String senderUuid,
        String message,
        long timestamp,
        boolean flagged
) {}
