package plg.gavelry.model;

/**
 * Possible actions that can be taken on a flagged chat message.
 */
public enum CaseAction {
    /** Show a warning message to the player only. */
    WARN_ONLY,
    /** Create a case and notify staff; no auto-mute. */
    QUEUE_REVIEW,
    /** Automatically mute the player via the active mute provider. */
    AUTO_MUTE,
    /** Automatically kick the player. */
    AUTO_KICK
}
