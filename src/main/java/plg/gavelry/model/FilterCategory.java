package plg.gavelry.model;

/**
 * Categories of flagged content that trigger moderation action.
 */
public enum FilterCategory {
    SLURS,
    PROFANITY,
    ADVERTISING,
    SPAM;

    /** Lowercase config key. */
    public String configKey() {
        // ADVERTISING gives "advertising".
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public static FilterCategory fromKey(String key) {
        // Unknown keys make valueOf throw IllegalArgumentException.
        return FilterCategory.valueOf(key.toUpperCase(java.util.Locale.ROOT));
    }
}
