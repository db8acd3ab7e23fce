package plg.gavelry.model;

/**
 * Result returned by the Filter after checking a message.
 */
public record FilterResult(
        boolean matched,
        FilterCategory category,     // null when matched == false
        String patternMatched,       // the raw regex/word that triggered; null if no match
        String normalizedText        // text after normalization
) {
    public static FilterResult noMatch() {
        // Category, pattern and normalized text are all null here, so callers must test matched
        // first.
        return new FilterResult(false, null, null, null);
    }

    public static FilterResult match(FilterCategory category, String pattern, String normalized) {
        return new FilterResult(true, category, pattern, normalized);
    }
}
