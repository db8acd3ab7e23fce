/*
 * Checks the plug-in's start and stop. Starting creates the config, the pattern files and the
 * database and loads every category. A database path that cannot be opened disables the plug-in.
 * Help and unknown subcommands print the command list.
 */
package plg.gavelry;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 1 and 13: enable, disable, and the command list. */
class LifecycleTest extends ServerHarness {

    @Test
    void enablesWithDefaultFilesAndDisables() throws Exception {
        start();
        String out = server.transcript();
        for (String cat : new String[] {"SLURS", "PROFANITY", "ADVERTISING", "SPAM"}) {
            // Each category must report a count of at least 1, since the regex rejects a leading
            // zero and rejects 0 itself.
            assertTrue(out.matches("(?s).*\\[" + cat + "] [1-9]\\d* patterns loaded.*"), out);
        }
        assertTrue(Files.exists(data("config.yml")) && Files.exists(data("patterns/slurs.txt"))
                && Files.exists(data("gavelry.db")));
        has(run("gavelry"), "/gvl case <id>");
        has(run("gvl stats"), "Total cases: 0");
        server.stop();
        has(server.transcript(), "Gavelry disabled.");
        // The server is already stopped, so clearing the field keeps the @AfterEach hook from
        // stopping it again.
        server = null;
    }

    @Test
    void databaseThatCannotOpenDisablesThePlugin() throws Exception {
        // A directory placed where the database file goes makes the connection fail.
        Files.createDirectories(data("gavelry.db"));
        start();
        has(server.transcript(), "Failed to connect to database. Disabling plugin.", "Gavelry disabled.");
    }

    @Test
    void helpAndUnknownSubcommandsListTheCommands() throws Exception {
        start();
        run("join Alice");
        for (String line : new String[] {"cmd Alice gvl", "cmd Alice gvl help", "gvl foo"}) {
            has(run(line), "/gvl cases [page]", "/gvl mute <player> [duration] [reason]", "/gvl test <message>");
        }
    }
}
