package plg.gavelry.detection;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Runs the checks in a fixed order and returns the first token that is not allowlisted, or null
 * when every check comes up empty or allowlisted.
 */
public class LinkDetector {

    // Explicit URLs with protocol
    private static final Pattern EXPLICIT_URL = Pattern.compile(
        "https?://[^\\s<>\"']+", Pattern.CASE_INSENSITIVE);

    // IPv4 with optional port
    private static final Pattern IP_ADDRESS = Pattern.compile(
        "\\b(?:(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)\\.){3}(?:25[0-5]|2[0-4]\\d|[01]?\\d\\d?)(?::\\d{1,5})?\\b");

    // Obfuscated dots: word dot word, word [dot] word, word (dot) word, word d0t word
    private static final Pattern DOT_OBFUSCATION = Pattern.compile(
        "\\b[a-z0-9-]+\\s*(?:dot|\\[dot]|\\(dot\\)|d0t)\\s*[a-z]{2,}\\b",
        Pattern.CASE_INSENSITIVE);

    // Discord invites (must look like an actual invite path)
    private static final Pattern DISCORD_INVITE = Pattern.compile(
        "(?:discord\\.(?:gg|com/invite|com/servers)|dsc\\.gg|discord\\.me)/[a-zA-Z0-9_-]+",
        Pattern.CASE_INSENSITIVE);

    // Server addresses: word.word[.word...]:digits (no protocol needed)
    private static final Pattern SERVER_IP = Pattern.compile(
        "\\b[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)+:\\d{1,5}\\b",
        Pattern.CASE_INSENSITIVE);

    // Bare domain with a known TLD that ends the word, and an optional path or port.
    // Covers common gamer TLDs too.
    private static final Pattern DOMAIN = Pattern.compile(
        "(?<![a-z0-9-])[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?(?:\\.[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?)*\\." +
        "(?:com|net|org|io|gg|xyz|info|me|co|tv|de|ru|uk|fr|nl|eu|app|dev|store|shop|" +
        "pro|cc|club|online|site|fun|link|click|pw|tk|ml|ga|cf|ly|to|be|ws|name|" +
        "biz|us|ca|au|in|jp|cn|br|es|it|se|no|dk|fi|" +
        "games|world|network|server|play|mc|moe|wtf|lol|cool|ninja|space)(?![a-z0-9-])" +
        "(?:[/:]\\S*)?",
        Pattern.CASE_INSENSITIVE);

    // The spelled-out dot forms that DOT_OBFUSCATION matches, replaced by "." before firstMatch
    // checks the allowlist.
    private static final String SPELLED_DOT = "(?i)\\s*(?:dot|d0t|\\[dot]|\\(dot\\))\\s*";

    private final List<String> allowlist;

    public LinkDetector(List<String> allowlist) {
        // A null allowlist becomes empty, so every hit is reported.
        this.allowlist = allowlist == null ? List.of() : allowlist;
    }

    /**
     * Returns the matched suspicious token, or null if no link detected.
     * Input is expected to be lowercased.
     */
    public String detect(String text) {
        String found;

        // Order matters: a full URL is caught here before the bare-domain pattern can return only
        // its host part.
        found = firstMatch(text, EXPLICIT_URL);
        if (found != null) return found;

        found = firstMatch(text, IP_ADDRESS);
        if (found != null) return found;

        found = firstMatch(text, DOT_OBFUSCATION);
        if (found != null) return found;

        found = firstMatch(text, DISCORD_INVITE);
        if (found != null) return found;

        found = firstMatch(text, SERVER_IP);
        if (found != null) return found;

        return firstMatch(text, DOMAIN);
    }

    /**
     * Returns the first match of the pattern that is not allowlisted, so an allowlisted link
     * before it does not hide a later one; null when every match is allowlisted.
     */
    private String firstMatch(String text, Pattern p) {
        Matcher m = p.matcher(text);
        while (m.find()) {
            String token = p == DOT_OBFUSCATION ? m.group().replaceAll(SPELLED_DOT, ".") : m.group();
            if (!isAllowed(token)) return m.group();
        }
        return null;
    }

    private boolean isAllowed(String url) {
        String lower = url.toLowerCase().trim().replaceFirst("^[a-z]+://", "");
        for (String allowed : allowlist) {
            String a = allowed.toLowerCase().trim().replaceFirst("^[a-z]+://", "");
            // Both sides are lowercased and trimmed, and their protocol is dropped. An entry allows
            // itself and its subdomains, with any port or path after it: yourserver.net allows
            // play.yourserver.net:25565, but not yourserver.net.evil.com or evil.com/yourserver.net.
            if (lower.matches("(?:[a-z0-9-]+\\.)*" + Pattern.quote(a) + "(?:[/:?#].*)?")) return true;
        }
        return false;
    }
}
