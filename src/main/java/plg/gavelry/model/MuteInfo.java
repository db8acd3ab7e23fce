package plg.gavelry.model;

/**
 * Details of a player's mute, as stored by the builtin provider or reported by an external one.
 * Times are epoch milliseconds; an expiresAt of -1 marks a permanent mute.
 */
public record MuteInfo(
        String playerUuid,
        String playerName,
        String reason,
        String issuerUuid,   // "CONSOLE" for non-player issuers; null when unknown
        String issuerName,
        long createdAt,
        long expiresAt,      // -1 for permanent
        Integer caseId       // linked case, or null
) {
    /** True when the mute never expires (expiresAt == -1). */
    public boolean isPermanent() {
        return expiresAt == -1;
    }

    /** True when the mute is timed and its expiry time has been reached. Permanent mutes never expire. */
    public boolean isExpired() {
        return !isPermanent() && expiresAt <= System.currentTimeMillis();
    }

    /**
     * Milliseconds left until the mute expires, never below 0.
     * Returns -1 for a permanent mute.
     */
    public long remainingMs() {
        if (isPermanent()) return -1;
        return Math.max(0L, expiresAt - System.currentTimeMillis());
    }
}
