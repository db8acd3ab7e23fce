/*
 * Decides whether a chat message falls into a filter category, checking slurs, then profanity,
 * then advertising, then spam, and returns the first hit. Term sets are stored per category
 * through setPatterns. checkWordCategory runs a fixed series of increasingly loose passes over the
 * TextNormalizer output. Advertising also consults LinkDetector on the lowercased raw text, and
 * spam also consults SpamDetector's history for each player. diagnose replays match under a fixed
 * key to build a readable trace.
 */
package plg.gavelry.detection;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import plg.gavelry.config.CategoryConfig;
import plg.gavelry.config.GavelryConfig;
import plg.gavelry.model.FilterCategory;
import plg.gavelry.model.FilterResult;

public class PatternMatcher {

    private final GavelryConfig config;
    private final TextNormalizer normalizer;
    private final LinkDetector linkDetector;
    private final SpamDetector spamDetector;
    /**
     * The ConcurrentHashMap lets setPatterns replace one category's set while other threads call
     * match.
     */
    private volatile Map<FilterCategory, Set<String>> patterns;
    private volatile boolean debugLog;

    public PatternMatcher(GavelryConfig config, TextNormalizer normalizer,
                          LinkDetector linkDetector, SpamDetector spamDetector) {
        this.config = config;
        this.normalizer = normalizer;
        this.linkDetector = linkDetector;
        this.spamDetector = spamDetector;
        this.patterns = new ConcurrentHashMap<>();
        this.debugLog = config.isDebug();
    }

    public void setPatterns(FilterCategory category, Set<String> patternSet) {
        patterns.put(category, patternSet);
    }

    public Set<String> getPatterns(FilterCategory category) {
        // A category with no stored set reads as empty, and checkWordCategory treats that as no
        // match.
        return patterns.getOrDefault(category, Set.of());
    }

    public void setDebug(boolean debug) {
        this.debugLog = debug;
    }

    /** Forgets a player's recent messages, so they no longer count as duplicates. */
    public void clearSpamHistory(String playerUuid) {
        spamDetector.clearHistory(playerUuid);
    }

    /**
     * Runs the full pipeline on a raw message and returns a step-by-step diagnostic trace.
     */
    public String[] diagnose(String rawMessage) {
        String normalized = normalizer.normalize(rawMessage);
        // The player key "DIAGNOSTIC" is passed instead of a real UUID, so any spam-history check
        // in this run works against that key.
        FilterResult result = match("DIAGNOSTIC", rawMessage);
        return new String[] {
            "raw: " + rawMessage,
            "normalized: " + normalized,
            "matched: " + result.matched(),
            "category: " + (result.matched() ? result.category().name() : "none"),
            "pattern: " + (result.matched() ? result.patternMatched() : "none"),
            "slurs loaded: " + patterns.getOrDefault(FilterCategory.SLURS, Set.of()).size(),
            "profanity loaded: " + patterns.getOrDefault(FilterCategory.PROFANITY, Set.of()).size(),
            "advertising loaded: " + patterns.getOrDefault(FilterCategory.ADVERTISING, Set.of()).size(),
            "spam loaded: " + patterns.getOrDefault(FilterCategory.SPAM, Set.of()).size(),
        };
    }

    public FilterResult match(String playerUuid, String rawMessage) {
        // The category configs are fetched on every call, so a config change applies from the next
        // message onward.
        CategoryConfig slurCfg = config.getCategory(FilterCategory.SLURS);
        CategoryConfig profCfg = config.getCategory(FilterCategory.PROFANITY);
        CategoryConfig adCfg = config.getCategory(FilterCategory.ADVERTISING);
        CategoryConfig spamCfg = config.getCategory(FilterCategory.SPAM);

        String normalized = normalizer.normalize(rawMessage);

        if (debugLog) {
            System.out.println("[Gavelry DEBUG] raw='" + rawMessage + "' normalized='" + normalized + "'");
        }

        // Priority: slurs > profanity > advertising > spam
        FilterResult r = checkWordCategory(FilterCategory.SLURS, slurCfg, normalized, rawMessage);
        if (r.matched()) return r;

        r = checkWordCategory(FilterCategory.PROFANITY, profCfg, normalized, rawMessage);
        if (r.matched()) return r;

        if (adCfg.enabled()) {
            // LinkDetector gets the raw text lowercased, as it expects, rather than the normalized
            // form; the matched link text is reported as the pattern.
            String link = linkDetector.detect(rawMessage.toLowerCase());
            if (link != null) return FilterResult.match(FilterCategory.ADVERTISING, link, normalized);

            r = checkWordCategory(FilterCategory.ADVERTISING, adCfg, normalized, rawMessage);
            if (r.matched()) return r;
        }

        if (spamCfg.enabled()) {
            r = checkWordCategory(FilterCategory.SPAM, spamCfg, normalized, rawMessage);
            if (r.matched()) return r;

            // The history-based spam check runs only when no spam term matched; the enum name of
            // the reason becomes the reported pattern.
            SpamDetector.SpamReason reason = spamDetector.check(playerUuid, rawMessage, spamCfg);
            if (reason != null) return FilterResult.match(FilterCategory.SPAM, reason.name(), normalized);
        }

        return FilterResult.noMatch();
    }

    private FilterResult checkWordCategory(FilterCategory category, CategoryConfig cfg, String normalized, String raw) {
        // A disabled category or an empty term set ends the check before any text work is done.
        if (!cfg.enabled()) return FilterResult.noMatch();

        Set<String> patternSet = patterns.getOrDefault(category, Set.of());
        if (patternSet.isEmpty()) return FilterResult.noMatch();

        String[] tokens = normalized.split("\\s+");

        // Multi-word phrase search on full normalized string
        for (String pattern : patternSet) {
            // Only terms containing a space are tried here, against the whole normalized string;
            // single-word terms wait for the token passes.
            if (pattern.contains(" ") && normalized.contains(pattern)) {
                return FilterResult.match(category, pattern, normalized);
            }
        }

        // Exact token substring match
        for (String token : tokens) {
            for (String pattern : patternSet) {
                // This is a substring test, so a term inside a longer word also matches; for
                // example, "ab" matches the token "xaby".
                if (token.contains(pattern)) return FilterResult.match(category, pattern, normalized);
            }
        }

        // Collapse repeated characters within each token
        String charRunCollapsed = normalizer.collapseCharRuns(tokens);
        if (!charRunCollapsed.isEmpty()) {
            for (String pattern : patternSet) {
                if (charRunCollapsed.contains(pattern)) return FilterResult.match(category, pattern, normalized);
            }
        }

        // Short-run token collapse: only patterns of 3+ characters
        for (String sc : normalizer.collapseShortRuns(tokens)) {
            for (String pattern : patternSet) {
                // The collapsed variants get a length floor of 3, so shorter terms cannot match
                // after letters are merged.
                if (pattern.length() >= 3 && sc.contains(pattern)) return FilterResult.match(category, pattern, normalized);
            }
        }

        // Letter-run collapsed pass
        String collapsed = normalizer.normalizeCollapsed(raw);
        for (String pattern : patternSet) {
            // This pass works on the raw message rather than the normalized one and needs terms of
            // at least 4 characters.
            if (pattern.length() >= 4 && collapsed.contains(pattern)) {
                return FilterResult.match(category, pattern, normalized);
            }
        }

        // Sliding token window — catches word splits
        for (int i = 0; i < tokens.length; i++) {
            // Up to five consecutive tokens are joined with no separator, and they are tested once
            // two or more are joined. For example, tokens "ab", "cd", "ef" give "abcd" and then
            // "abcdef" from i=0.
            StringBuilder joined = new StringBuilder();
            for (int j = i; j < Math.min(i + 5, tokens.length); j++) {
                joined.append(tokens[j]);
                if (j > i) {
                    String s = joined.toString();
                    for (String pattern : patternSet) {
                        if (pattern.length() >= 4 && s.contains(pattern)) {
                            return FilterResult.match(category, pattern, normalized);
                        }
                    }
                }
            }
        }

        // Consonant skeleton match — vowel-stripped token contains vowel-stripped pattern
        String[] letterTokens = normalizer.stripNonAlpha(normalized).split("\\s+");
        // Only terms of at least 4 characters whose vowelStrip form keeps 3 or more characters are
        // tried. Tokens at least as long as the term are skipped, so this pass only catches
        // shorter spellings.
        for (String pattern : patternSet) {
            if (pattern.length() < 4) continue;
            String patSkel = normalizer.vowelStrip(pattern);
            if (patSkel.length() < 3) continue;
            for (String token : letterTokens) {
                if (token.isEmpty() || token.length() >= pattern.length()) continue;
                String tokSkel = normalizer.vowelStrip(token);
                if (tokSkel.contains(patSkel)) {
                    return FilterResult.match(category, pattern, normalized);
                }
            }
        }

        // Separator-blind wildcard.
        // Build a regex per noSep-produced token: each run of non-letters becomes .+
        String noSep = normalizer.normalizeNoSep(raw);
        for (String wToken : noSep.split("\\s+")) {
            if (wToken.isEmpty()) continue;
            int alphaCount = 0;
            boolean hasNonAlpha = false;
            for (char c : wToken.toCharArray()) {
                if (c >= 'a' && c <= 'z') alphaCount++;
                else hasNonAlpha = true;
            }
            // A token that is all letters, or that has fewer than 3 letters, is skipped, since it
            // would add nothing to the earlier passes or would be too loose.
            if (!hasNonAlpha || alphaCount < 3) continue;
            // Here the message token becomes the regex and is applied to each whole term, which
            // reverses the direction of the earlier passes. For example, "a1bcd" becomes "a.+bcd",
            // which fully matches "axbcd"; each ".+" needs at least one character.
            String regexStr = wToken.replaceAll("[^a-z]+", ".+");
            try {
                Pattern wPat = Pattern.compile(regexStr);
                for (String pattern : patternSet) {
                    if (pattern.length() >= 4 && wPat.matcher(pattern).matches()) {
                        return FilterResult.match(category, pattern, normalized);
                    }
                }
            } catch (PatternSyntaxException ignored) {}
        }

        // Reached only when every pass missed, so match moves on to the next category.
        return FilterResult.noMatch();
    }
}
