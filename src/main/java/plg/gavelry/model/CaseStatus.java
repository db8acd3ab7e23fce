package plg.gavelry.model;

/**
 * Lifecycle status of a moderation case.
 */
public enum CaseStatus {
    /** Flagged and not yet acted upon by staff. */
    OPEN,
    /** Staff took action (mute, kick, or warn) and marked as resolved. */
    RESOLVED,
    /** Staff explicitly dismissed the case as not actionable. */
    DISMISSED
}
