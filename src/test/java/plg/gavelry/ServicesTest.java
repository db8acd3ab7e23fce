/*
 * Covers the parts of Gavelry that reach beyond chat: advertising and spam detection, Discord
 * webhook posts, remote pattern lists, cleanup of old cases and the choice of mute provider.
 * Several tests edit config.yml and then call restart(), so the new settings are read at start.
 * Local sockets and an HttpServer take the place of outside services. The harness option passed to
 * restart enables the matching service in the StubServer.
 */
package plg.gavelry;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.List;

import com.sun.net.httpserver.HttpServer;

import org.junit.jupiter.api.Test;

/** Jobs 8, 9 and 24 to 27: links, spam, Discord, remote lists, retention and mute providers. */
class ServicesTest extends ServerHarness {

    @Test
    void advertisingCatchesLinksButNotAllowlistedOnes() throws Exception {
        start();
        for (String ad : new String[] {"see https://shop.example.com/x", "ip 123.45.67.89:25565",
                "play.example.net:25565", "example dot com", "discord.gg/abc", "coolsmp.mc", "check out my server"}) {
            has(run("gvl test " + ad), "category: ADVERTISING");
        }
        // A dot between two words must not be read as a domain.
        has(run("gvl test what a great game.nobody came"), "matched: false");
        edit("allowlist: []", "allowlist: [play.example.net]");
        restart();
        has(run("gvl test play.example.net:25565"), "matched: false");
        // When one host is allowlisted and one is not, the reported pattern is the one that is
        // not.
        has(run("gvl test play.example.net:25565 or shop.example.com:25565"), "pattern: shop.example.com:25565");
        // An allowlisted name at the start of a longer host does not exempt that host.
        has(run("gvl test play.example.net.evil.com"), "category: ADVERTISING");
    }

    @Test
    void spamCatchesDuplicatesCapsSymbolsAndTheWordList() throws Exception {
        start();
        // gvl test feeds the spam history too, so the fourth identical call reports DUPLICATE.
        run("gvl test same again", "gvl test same again", "gvl test same again");
        has(run("gvl test same again"), "pattern: DUPLICATE");
        has(run("gvl test WHY IS NOBODY HERE"), "pattern: EXCESSIVE_CAPS");
        has(run("gvl test ok !!!!!!!!"), "pattern: SYMBOL_FLOOD");
        has(run("gvl test click here now"), "category: SPAM", "pattern: click here");
    }

    @Test
    void severeCasesArePostedToDiscordWithContext() throws Exception {
        int port;
        // Binding port 0 gets a free port, which is released before the server listens on it.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        start();
        edit("enabled: false\n  webhook-url: \"\"", "enabled: true\n  webhook-url: \"http://127.0.0.1:" + port + "/webhook\"");
        edit("include-context: false", "include-context: true");
        restart("--discord", String.valueOf(port));
        // Al's quotes and backslash check the JSON escaping of the context.
        run("join Al", "join Bob", "join Cy", "chat Al say \"hi\" \\o/", "chat Bob nigger", "chat Cy bullshit",
                "chat Al visit discord.gg/abc");
        String out = await("Gavelry Case #1", "Gavelry Case #3");
        has(out, "application/json", "Gavelry Case #1", "\"value\":\"SLURS\"", "\"value\":\"10\"",
                "Al: say \\\"hi\\\" \\\\o/", ">> Bob: nigger", "\"value\":\"ADVERTISING\"");
        // Case #2 is a profanity case and is not posted, while the slur and advertising cases are.
        lacks(out, "Gavelry Case #2");
    }

    @Test
    void remotePatternListsMergeAtStartAndOnReload() throws Exception {
        // The body is kept in an array so the handler lambda sees it when it is swapped later.
        byte[][] body = {"bananas\n".getBytes(StandardCharsets.UTF_8)};
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            ex.sendResponseHeaders(200, body[0].length);
            ex.getResponseBody().write(body[0]);
            ex.close();
        });
        http.start();
        try {
            start();
            edit("- patterns/profanity.txt",
                    "- patterns/profanity.txt\n    - http://127.0.0.1:" + http.getAddress().getPort() + "/list.txt");
            restart();
            has(run("gvl test bananas"), "category: PROFANITY");
            body[0] = "mangoes\n".getBytes(StandardCharsets.UTF_8);
            // A reload fetches the remote list again and merges in the new body.
            has(run("gvl reload"), "Remote patterns merged for PROFANITY");
            has(run("gvl test mangoes"), "category: PROFANITY");
        } finally {
            http.stop(0);
        }
    }

    @Test
    void dailyCleanupDeletesCasesPastRetention() throws Exception {
        start();
        run("join Bob", "chat Bob bullshit", "chat Bob crap bullshit");
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + data("gavelry.db"))) {
            // Moves case #1 back 91 days in milliseconds (91 × 86400000 = 7862400000), which is
            // past the 90-day retention.
            db.createStatement().executeUpdate("UPDATE cases SET created_at = created_at - 91 * 86400000 WHERE id = 1");
        }
        // The tick command advances the scheduler far enough for the cleanup to run. Only case #1
        // is removed.
        has(run("tick 1728000", "gvl case 1"), "Cleaned up 1 case(s) older than 90 day(s).", "Case #1 not found.");
        has(run("gvl case 2"), "Case #2 | Bob");
    }

    /**
     * Points mute-provider at the given provider, restarts with the matching harness option, and
     * checks that manual mutes and auto-mutes show the provider's reason text, not Gavelry's.
     */
    void muteThrough(String provider, String standIn, String shown) throws Exception {
        start();
        edit("mute-provider: builtin", "mute-provider: " + provider);
        restart(standIn);
        has(server.transcript(), "Mute provider: " + provider);
        run("join Mod", "join Bob", "gvl mute Bob 1m spam");
        has(run("chat Bob hi"), "@Bob: You are muted. Reason: " + shown);
        run("gvl unmute Bob");
        has(run("chat Bob hi"), "@Mod: <Bob> hi");
        // The slur auto-mute also goes through the provider.
        has(run("chat Bob nigger", "chat Bob hi"), "@Bob: You are muted. Reason: " + shown);
    }

    @Test
    void liteBansProviderMutesThroughLiteBans() throws Exception {
        muteThrough("litebans", "--litebans", "Managed by LiteBans");
    }

    @Test
    void essentialsProviderMutesThroughEssentials() throws Exception {
        muteThrough("essentialsx", "--essentials", "Managed by EssentialsX");
    }

    @Test
    void missingOrUnknownProviderFallsBackToBuiltin() throws Exception {
        start();
        edit("mute-provider: builtin", "mute-provider: litebans");
        restart();
        // A provider that is configured but not installed falls back to builtin.
        has(server.transcript(), "LiteBans is not installed", "Mute provider: builtin");
        edit("mute-provider: litebans", "mute-provider: banhammer");
        restart();
        has(server.transcript(), "Unknown mute-provider 'banhammer', using builtin.", "Mute provider: builtin");
        run("join Bob", "gvl mute Bob 1m spam");
        has(run("chat Bob hi"), "@Bob: You are muted. Reason: spam");
    }

    private String await(String... texts) throws InterruptedException {
        // Polls up to 100 times, 50 ms apart, about 5 seconds in all, and returns the transcript
        // even if some texts never appeared.
        for (int i = 0; i < 100 && !List.of(texts).stream().allMatch(server.transcript()::contains); i++) {
            Thread.sleep(50);
        }
        return server.transcript();
    }
}
