package plg.gavelry.webhook;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.logging.Level;
import java.util.logging.Logger;

import plg.gavelry.model.Case;
import plg.gavelry.model.ChatMessage;

/**
 * Posts case notifications to a Discord webhook as a single embed. Sending never blocks the
 * caller, and failures are logged, never thrown.
 */
public class DiscordWebhook {

    private final String url;
    private final Logger log;
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(10))
            .build();

    public DiscordWebhook(String url, Logger log) {
        this.url = url;
        this.log = log;
    }

    /**
     * Sends the case off the calling thread. A null or blank URL sends nothing.
     */
    public void sendAsync(Case c, int severity, boolean includeContext) {
        if (url == null || url.isBlank()) return;
        int caseId = c.id();
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(url.trim()))
                    .timeout(Duration.ofSeconds(15))
                    .header("Content-Type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(buildJson(c, severity, includeContext)))
                    .build();
            client.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                    .whenComplete((response, error) -> {
                        if (error != null) {
                            log.log(Level.WARNING, "Discord webhook failed for case #" + caseId, error);
                        } else if (response.statusCode() / 100 != 2) {
                            log.warning("Discord webhook returned HTTP " + response.statusCode()
                                    + " for case #" + caseId + ": " + response.body());
                        }
                    });
        } catch (RuntimeException e) {
            // A malformed URL throws here, before anything is sent.
            log.log(Level.WARNING, "Discord webhook failed for case #" + caseId, e);
        }
    }

    // -------------------------------------------------------------------------

    private String buildJson(Case c, int severity, boolean includeContext) {
        String action = c.actionTaken() != null ? c.actionTaken() : (c.isOpen() ? "pending" : "none");
        if (c.actionParameter() != null && !c.actionParameter().isBlank()) {
            action += " (" + c.actionParameter() + ")";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("{\"embeds\":[{");
        sb.append("\"title\":").append(quote("Gavelry Case #" + c.id()));
        if (includeContext && c.context() != null && !c.context().isEmpty()) {
            sb.append(",\"description\":").append(quote(buildContext(c)));
        }
        sb.append(",\"fields\":[");
        field(sb, "Case", "#" + c.id(), true);
        sb.append(',');
        field(sb, "Player", c.playerName(), true);
        sb.append(',');
        field(sb, "Category", c.category() != null ? c.category().name() : null, true);
        sb.append(',');
        field(sb, "Severity", String.valueOf(severity), true);
        sb.append(',');
        field(sb, "Pattern", c.patternMatched(), true);
        sb.append(',');
        field(sb, "Action", action, true);
        sb.append(',');
        field(sb, "Message", c.flaggedMessage(), false);
        sb.append("]}]}");
        return sb.toString();
    }

    /**
     * One line per context message, the flagged one prefixed with ">> ", inside a code block so
     * chat text is shown literally.
     */
    private String buildContext(Case c) {
        StringBuilder lines = new StringBuilder();
        for (ChatMessage msg : c.context()) {
            if (!lines.isEmpty()) lines.append('\n');
            lines.append(msg.flagged() ? ">> " : "   ")
                    .append(msg.senderName()).append(": ").append(msg.message());
        }
        // Backticks are swapped so a message cannot close the code block.
        return "**Chat context**\n```\n" + lines.toString().replace('`', '\'') + "\n```";
    }

    private void field(StringBuilder sb, String name, String value, boolean inline) {
        // Discord rejects empty field values.
        String v = value == null || value.isBlank() ? "N/A" : value;
        sb.append("{\"name\":").append(quote(name))
                .append(",\"value\":").append(quote(v))
                .append(",\"inline\":").append(inline).append('}');
    }

    /** Returns s as a JSON string literal, quotes included. */
    private static String quote(String s) {
        StringBuilder sb = new StringBuilder(s.length() + 2).append('"');
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                case '\b' -> sb.append("\\b");
                case '\f' -> sb.append("\\f");
                default -> {
                    if (ch < 0x20) sb.append(String.format("\\u%04x", (int) ch));
                    else sb.append(ch);
                }
            }
        }
        return sb.append('"').toString();
    }
}
