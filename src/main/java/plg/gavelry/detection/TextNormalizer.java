/*
 * Rewrites chat text toward lowercase ASCII so that look-alike spellings of a word come out the
 * same. normalize runs a fixed pipeline: NFD decomposition with combining marks removed,
 * per-code-point mapping through HOMOGLYPHS or a styled-letter fallback, lowercasing, bracket-pair
 * and LEET substitution, then removal of separators between letters and collapse of long character
 * runs. normalizeNoSep runs almost the same pipeline but keeps separators, and normalizeCollapsed
 * also drops whitespace. The other helpers work on text or tokens that are already normalized:
 * they strip non-letters or vowels, or rejoin words typed as spaced-out single letters or short
 * fragments.
 */
package plg.gavelry.detection;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class TextNormalizer {

    /**
     * Applied to NFD output, so an accented letter loses its mark and keeps its base letter.
     */
    private static final Pattern COMBINING      = Pattern.compile("\\p{InCombiningDiacriticalMarks}+");
    /**
     * Matches a character followed by two or more copies of itself; replacing with group 1 turns
     * "heeey" into "hey" but leaves a doubled "ll" alone.
     */
    private static final Pattern REPEATED_CHARS = Pattern.compile("(.)\\1{2,}");
    /**
     * Matches a run of characters other than lowercase letters, digits and space that has a letter
     * or digit on both sides: "f.u.n" loses both dots, while "a - b" keeps its hyphen because
     * spaces border it.
     */
    private static final Pattern INTER_ALPHA_SEP = Pattern.compile("(?<=[a-z0-9])[^a-z0-9 ]+(?=[a-z0-9])");

    /**
     * Looked up only for code points below 0x10000 that fall outside 0xFF01–0xFF5E; apart from one
     * apostrophe, every value is a lowercase ASCII letter.
     */
    private static final Map<Character, Character> HOMOGLYPHS = buildHomoglyphs();

    /**
     * Several keys are put twice with the same value, so the second put changes nothing, and the
     * entry count stays well under what a 512 capacity holds before resizing.
     */
    private static Map<Character, Character> buildHomoglyphs() {
        Map<Character, Character> m = new HashMap<>(512);
        m.put('\u0430', 'a'); m.put('\u0410', 'a');
        m.put('\u0435', 'e'); m.put('\u0415', 'e');
        m.put('\u0456', 'i'); m.put('\u0406', 'i');
        m.put('\u043E', 'o'); m.put('\u041E', 'o');
        m.put('\u0440', 'p'); m.put('\u0420', 'p');
        m.put('\u0441', 'c'); m.put('\u0421', 'c');
        m.put('\u0445', 'x'); m.put('\u0425', 'x');
        m.put('\u0443', 'y'); m.put('\u0423', 'y');
        m.put('\u0455', 's'); m.put('\u0405', 's');
        m.put('\u0458', 'j'); m.put('\u0408', 'j');
        m.put('\u0501', 'd'); m.put('\u03F2', 'c');
        m.put('\u03BD', 'v');
        m.put('\u03B1', 'a'); m.put('\u0391', 'a');
        m.put('\u03B2', 'b'); m.put('\u0392', 'b');
        m.put('\u03B5', 'e'); m.put('\u0395', 'e');
        m.put('\u03B6', 'z'); m.put('\u0396', 'z');
        m.put('\u03B7', 'n'); m.put('\u0397', 'n');
        m.put('\u03B9', 'i'); m.put('\u0399', 'i');
        m.put('\u03BA', 'k'); m.put('\u039A', 'k');
        m.put('\u03BC', 'm'); m.put('\u039C', 'm');
        m.put('\u03BF', 'o'); m.put('\u039F', 'o');
        m.put('\u03C0', 'p'); m.put('\u03A0', 'p');
        m.put('\u03C1', 'p'); m.put('\u03A1', 'p');
        m.put('\u03C4', 't'); m.put('\u03A4', 't');
        m.put('\u03C5', 'u'); m.put('\u03A5', 'u');
        m.put('\u03C7', 'x'); m.put('\u03A7', 'x');
        m.put('\u03C9', 'w'); m.put('\u03A9', 'w');
        m.put('\u03C3', 's'); m.put('\u03A3', 's');
        m.put('\u00F8', 'o'); m.put('\u00D8', 'o');
        m.put('\u0142', 'l'); m.put('\u0141', 'l');
        m.put('\u00F0', 'd'); m.put('\u00D0', 'd');
        m.put('\u00FE', 't'); m.put('\u00DE', 't');
        m.put('\u0127', 'h'); m.put('\u0126', 'h');
        m.put('\u014B', 'n'); m.put('\u014A', 'n');
        m.put('\u0167', 't'); m.put('\u0166', 't');
        m.put('\u0153', 'o'); m.put('\u0152', 'o');
        m.put('\u00E6', 'a'); m.put('\u00C6', 'a');
        m.put('\u0192', 'f');
        m.put('\u02BC', '\'');
        m.put('\u0251', 'a');
        m.put('\u0250', 'a');
        m.put('\u0252', 'o');
        m.put('\u0253', 'b');
        m.put('\u0185', 'b');
        m.put('\u0254', 'o');
        m.put('\u0255', 'c');
        m.put('\u0256', 'd');
        m.put('\u0257', 'd');
        m.put('\u0258', 'e');
        m.put('\u025B', 'e');
        m.put('\u025C', 'e');
        m.put('\u0261', 'g');
        m.put('\u0262', 'g');
        m.put('\u0266', 'h');
        m.put('\u026A', 'i');
        m.put('\u026B', 'l');
        m.put('\u026C', 'l');
        m.put('\u026D', 'l');
        m.put('\u026E', 'l');
        m.put('\u0271', 'm');
        m.put('\u0274', 'n');
        m.put('\u0275', 'o');
        m.put('\u0278', 'f');
        m.put('\u0279', 'r');
        m.put('\u027E', 'r');
        m.put('\u0280', 'r');
        m.put('\u0281', 'r');
        m.put('\u0282', 's');
        m.put('\u0283', 's');
        m.put('\u0288', 't');
        m.put('\u0289', 'u');
        m.put('\u028A', 'u');
        m.put('\u028B', 'v');
        m.put('\u028C', 'v');
        m.put('\u028D', 'w');
        m.put('\u028F', 'y');
        m.put('\u0290', 'z');
        m.put('\u0291', 'z');
        m.put('\u0292', 'z');
        // The ASCII pipe maps here too, so "b|t" becomes "bit" instead of losing the pipe as a
        // separator later.
        m.put('|', 'i');
        m.put('\u00A1', 'i');
        m.put('\u0131', 'i');
        m.put('\u2113', 'l');
        m.put('\uFF4F', 'o');
        m.put('\u2103', 'c');
        m.put('\u00A9', 'c');
        m.put('\u24D2', 'c');
        m.put('\u2117', 'p');
        m.put('\u2118', 'p');
        m.put('\u24EA', 'o');
        m.put('\u1D00', 'a');
        m.put('\u0299', 'b');
        m.put('\u1D04', 'c');
        m.put('\u1D05', 'd');
        m.put('\u1D07', 'e');
        m.put('\uA730', 'f');
        m.put('\u0262', 'g');
        m.put('\u029C', 'h');
        m.put('\u026A', 'i');
        m.put('\u1D0A', 'j');
        m.put('\u1D0B', 'k');
        m.put('\u029F', 'l');
        m.put('\u1D0D', 'm');
        m.put('\u0274', 'n');
        m.put('\u1D0F', 'o');
        m.put('\u1D18', 'p');
        m.put('\u0280', 'r');
        m.put('\uA731', 's');
        m.put('\u1D1B', 't');
        m.put('\u1D1C', 'u');
        m.put('\u1D20', 'v');
        m.put('\u1D21', 'w');
        m.put('\u028F', 'y');
        m.put('\u1D22', 'z');
        return m;
    }

    /**
     * Applied one char at a time after lowercasing and bracket substitution; both 6 and 9 map to
     * g.
     */
    private static final Map<Character, Character> LEET = buildLeet();

    private static Map<Character, Character> buildLeet() {
        Map<Character, Character> m = new HashMap<>(32);
        m.put('0', 'o');
        m.put('1', 'i');
        m.put('2', 'z');
        m.put('3', 'e');
        m.put('4', 'a');
        m.put('5', 's');
        m.put('6', 'g');
        m.put('7', 't');
        m.put('8', 'b');
        m.put('9', 'g');
        m.put('@', 'a');
        m.put('$', 's');
        m.put('!', 'i');
        m.put('+', 't');
        m.put('(', 'c');
        m.put('&', 'e');
        return m;
    }

    public String normalize(String text) {
        // Null and empty input both give "" rather than an exception.
        if (text == null || text.isEmpty()) return "";
        // Decomposing first splits precomposed accented letters into a base letter plus a mark
        // that COMBINING can then remove.
        String nfd = Normalizer.normalize(text, Normalizer.Form.NFD);
        String stripped = COMBINING.matcher(nfd).replaceAll("");
        StringBuilder sb = new StringBuilder(stripped.length());
        int i = 0;
        // Walks by code point, not by char, so a surrogate pair reaches mapSupplementaryLetter as
        // one value; each code point yields exactly one output char.
        while (i < stripped.length()) {
            int cp = stripped.codePointAt(i);
            i += Character.charCount(cp);
            char mapped;
            if (cp >= 0xFF01 && cp <= 0xFF5E) {
                // Shifts the 94 code points 0xFF01–0xFF5E onto 0x21–0x7E: 0xFF41 − 0xFF01 + 0x21 =
                // 0x61, which is 'a'. These results are not passed through HOMOGLYPHS.
                mapped = (char) (cp - 0xFF01 + 0x21);
            } else if (cp < 0x10000) {
                char c = (char) cp;
                mapped = HOMOGLYPHS.getOrDefault(c, c);
            } else {
                mapped = mapSupplementaryLetter(cp);
            }
            sb.append(mapped);
        }
        // Lowercasing comes after mapping because the shift and mapSupplementaryLetter can yield
        // uppercase, and every later pattern matches only a–z.
        String s = sb.toString().toLowerCase();
        // Bracket pairs must be replaced before LEET, which would turn '(' into 'c'. "(o)"
        // contains no "()", so it survives the first replace and "g(o)d" becomes "god".
        s = s.replace("()", "o").replace("[]", "o").replace("{}", "o")
             .replace("(o)", "o").replace("[o]", "o");
        StringBuilder leet = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            leet.append(LEET.getOrDefault(c, c));
        }
        s = leet.toString();
        // Runs after LEET so that symbols LEET turns into letters survive: "b@d" becomes "bad",
        // while "b.d" becomes "bd".
        s = INTER_ALPHA_SEP.matcher(s).replaceAll("");
        // Runs last so that runs created by earlier steps also collapse: "h333y" becomes "heeey"
        // and then "hey".
        s = REPEATED_CHARS.matcher(s).replaceAll("$1");
        return s;
    }

    /**
     * Same steps as normalize, except that "(o)" and "[o]" are left for LEET and separators
     * between letters stay: "f.u.n" stays as it is, and "(o)" becomes "co)".
     */
    public String normalizeNoSep(String text) {
        if (text == null || text.isEmpty()) return "";
        String nfd = Normalizer.normalize(text, Normalizer.Form.NFD);
        String stripped = COMBINING.matcher(nfd).replaceAll("");
        StringBuilder sb = new StringBuilder(stripped.length());
        int i = 0;
        while (i < stripped.length()) {
            int cp = stripped.codePointAt(i);
            i += Character.charCount(cp);
            char mapped;
            if (cp >= 0xFF01 && cp <= 0xFF5E) {
                mapped = (char) (cp - 0xFF01 + 0x21);
            } else if (cp < 0x10000) {
                char c = (char) cp;
                mapped = HOMOGLYPHS.getOrDefault(c, c);
            } else {
                mapped = mapSupplementaryLetter(cp);
            }
            sb.append(mapped);
        }
        String s = sb.toString().toLowerCase();
        s = s.replace("()", "o").replace("[]", "o").replace("{}", "o");
        StringBuilder leet = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            leet.append(LEET.getOrDefault(c, c));
        }
        s = leet.toString();
        s = REPEATED_CHARS.matcher(s).replaceAll("$1");
        return s;
    }

    public String stripNonAlpha(String normalized) {
        // Expects lowercase input: uppercase letters, digits and punctuation are all removed, and
        // spaces stay.
        return normalized.replaceAll("[^a-z ]", "");
    }

    public String vowelStrip(String s) {
        // Removes only lowercase a, e, i, o and u; y stays.
        return s.replaceAll("[aeiou]", "");
    }

    public String normalizeCollapsed(String text) {
        // Whitespace is removed after normalize, so "b . a" ends as "b.a", because normalize kept
        // the dot while spaces bordered it.
        return normalize(text).replaceAll("\\s+", "");
    }

    /**
     * Joins consecutive one-char tokens into a word and separates the words with spaces:
     * ["h","e","y","hello","o","k"] gives "hey ok". A lone one-char token is dropped, and any
     * longer or empty token ends a run.
     */
    public String collapseCharRuns(String[] normalizedTokens) {
        StringBuilder result = new StringBuilder();
        StringBuilder currentRun = new StringBuilder();
        for (String token : normalizedTokens) {
            if (token.length() == 1) {
                currentRun.append(token.charAt(0));
            } else {
                if (currentRun.length() >= 2) {
                    if (!result.isEmpty()) result.append(' ');
                    result.append(currentRun);
                }
                currentRun.setLength(0);
            }
        }
        // Flushes a run that reaches the end of the array.
        if (currentRun.length() >= 2) {
            if (!result.isEmpty()) result.append(' ');
            result.append(currentRun);
        }
        return result.toString();
    }

    /**
     * Joins each run of three or more consecutive tokens of one or two chars, with no separator,
     * into its own list entry: ["ba","d","wo","rd"] gives ["badword"], while ["ba","d"] gives
     * nothing. runLen counts tokens, not chars, and an empty token ends a run.
     */
    public List<String> collapseShortRuns(String[] normalizedTokens) {
        List<String> results = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        int runLen = 0;

        for (String token : normalizedTokens) {
            if (!token.isEmpty() && token.length() <= 2) {
                run.append(token);
                runLen++;
            } else {
                if (runLen >= 3) {
                    results.add(run.toString());
                }
                run.setLength(0);
                runLen = 0;
            }
        }
        if (runLen >= 3) {
            results.add(run.toString());
        }
        return results;
    }

    // Maps styled letters from the Mathematical Alphanumeric Symbols block to ASCII; anything else becomes a space.
    private char mapSupplementaryLetter(int cp) {
        // Code points that no branch covers, such as 0x1D504–0x1D537 or anything above 0x1D5D3,
        // also return a space.
        if (cp < 0x1D400 || cp > 0x1D7FF) return ' ';
        int ascii;
        // Each branch covers 26 code points and alternates between uppercase and lowercase
        // targets: 0x1D41A − 0x1D41A + 0x61 gives 'a'.
        if      (cp >= 0x1D400 && cp <= 0x1D419) ascii = cp - 0x1D400 + 0x41;
        else if (cp >= 0x1D41A && cp <= 0x1D433) ascii = cp - 0x1D41A + 0x61;
        else if (cp >= 0x1D434 && cp <= 0x1D44D) ascii = cp - 0x1D434 + 0x41;
        else if (cp >= 0x1D44E && cp <= 0x1D467) ascii = cp - 0x1D44E + 0x61;
        else if (cp >= 0x1D468 && cp <= 0x1D481) ascii = cp - 0x1D468 + 0x41;
        else if (cp >= 0x1D482 && cp <= 0x1D49B) ascii = cp - 0x1D482 + 0x61;
        else if (cp >= 0x1D49C && cp <= 0x1D4B5) ascii = cp - 0x1D49C + 0x41;
        else if (cp >= 0x1D4B6 && cp <= 0x1D4CF) ascii = cp - 0x1D4B6 + 0x61;
        else if (cp >= 0x1D4D0 && cp <= 0x1D4E9) ascii = cp - 0x1D4D0 + 0x41;
        else if (cp >= 0x1D4EA && cp <= 0x1D503) ascii = cp - 0x1D4EA + 0x61;
        else if (cp >= 0x1D538 && cp <= 0x1D551) ascii = cp - 0x1D538 + 0x41;
        else if (cp >= 0x1D552 && cp <= 0x1D56B) ascii = cp - 0x1D552 + 0x61;
        else if (cp >= 0x1D56C && cp <= 0x1D585) ascii = cp - 0x1D56C + 0x41;
        else if (cp >= 0x1D586 && cp <= 0x1D59F) ascii = cp - 0x1D586 + 0x61;
        else if (cp >= 0x1D5A0 && cp <= 0x1D5B9) ascii = cp - 0x1D5A0 + 0x41;
        else if (cp >= 0x1D5BA && cp <= 0x1D5D3) ascii = cp - 0x1D5BA + 0x61;
        else return ' ';
        // Every branch above lands in 0x41–0x5A or 0x61–0x7A, so this check passes for each of
        // them.
        return (ascii >= 0x41 && ascii <= 0x7A) ? (char) ascii : ' ';
    }
}
