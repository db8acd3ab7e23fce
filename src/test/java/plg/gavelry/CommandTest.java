/*
 * Exercises the /gvl subcommands against a running server. Each test either boots a bare server or
 * calls players(), which opens case #1 for Bob's profanity. The tests check player output, which
 * uses chest GUIs, against console output, which is plain text, and also check the permission and
 * argument errors.
 */
package plg.gavelry;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Jobs 14 to 21: the /gvl subcommands. */
class CommandTest extends ServerHarness {

    /**
     * Bob's message opens case #1 under the default queue-review action, so it stays OPEN.
     */
    void players() throws Exception {
        start();
        run("op Mod", "join Mod", "join Bob", "chat Bob bullshit");
    }

    @Test
    void casesOpensTheListForPlayersAndPrintsOpenCasesForTheConsole() throws Exception {
        players();
        // Players get a paged chest in which slot 0 shows the newest case as orange wool.
        has(run("cmd Mod gvl cases"), "@Mod: [opened] Gavelry Cases (Page 1/1)", "[0] ORANGE_WOOL \"[OPEN] #1 | Bob\"");
        // The console has no GUI and gets a text list of open cases instead.
        has(run("gvl cases"), "=== Open Cases (1) ===", "#1 | Bob | PROFANITY |");
        // Bob is not an operator and is refused.
        has(run("cmd Bob gvl cases"), "@Bob: No permission.");
    }

    @Test
    void caseShowsContextAndDetailOrSummaryAndItsErrors() throws Exception {
        players();
        // A player gets the context in chat and also a 27-slot case GUI whose slot 23 is the
        // unmute button.
        has(run("cmd Mod gvl case 1"), "@Mod: ─────────── Case #1 Context", "FLAGGED ◀ Bob: bullshit",
                "@Mod: [opened] Case #1 (27 slots)", "[23] LIME_WOOL \"Unmute Player\"");
        // The console gets a text summary that includes the matched pattern and the number of
        // context messages.
        has(run("gvl case 1"), "Case #1 | Bob | PROFANITY | OPEN", "Pattern: bullshit", "Context messages: 1");
        has(run("gvl case"), "Usage: /gvl case <id>");
        has(run("gvl case x"), "Invalid case ID.");
        has(run("gvl case 99"), "Case #99 not found.");
    }

    @Test
    void muteAndUnmuteByName() throws Exception {
        players();
        has(run("gvl mute Bob 1h spam links"), "Bob muted for 1h.");
        has(run("chat Bob hi"), "@Bob: You are muted. Reason: spam links");
        has(run("gvl unmute Bob"), "Bob unmuted.");
        has(run("chat Bob hi"), "@Mod: <Bob> hi");
        has(run("gvl mute Nobody 1h"), "Player not found.");
        // A mute with no duration defaults to permanent and also works for an offline player.
        has(run("quit Bob", "gvl mute Bob"), "Bob muted for permanent.");
    }

    @Test
    void lookupListsThePlayersCases() throws Exception {
        players();
        // The slur opens case #2, which the auto-mute resolves at once.
        run("chat Bob faggot", "quit Bob");
        // The lookup lists newest first and tags resolved cases [R] and open ones [O].
        has(run("gvl lookup Bob"), "[Bob] 2 cases", "[R] #2 SLURS", "[O] #1 PROFANITY");
        has(run("gvl lookup Nobody"), "Player not found.");
    }

    @Test
    void statsCountCasesAndDismissals() throws Exception {
        players();
        // Clicking slot 24 in case #1's GUI dismisses it, and case #2 is already resolved, so no
        // case is left open.
        run("join Al", "chat Al nigger", "cmd Mod gvl case 1", "click Mod 24");
        has(run("gvl stats"), "Total cases: 2 (open: 0)", "SLURS: 1", "PROFANITY: 1",
                "'bullshit' [PROFANITY] triggers: 1, dismissals: 1", "'nigger' [SLURS] triggers: 1, dismissals: 0");
        has(run("cmd Bob gvl stats"), "@Bob: No permission.");
    }

    @Test
    void reloadReadsCustomAdditionsAndExclusions() throws Exception {
        start();
        has(run("gvl test bananas"), "matched: false");
        // The pattern files are changed on disk and take effect only on the reload below.
        Files.writeString(data("patterns/custom-additions.txt"), "bananas\n");
        Files.writeString(data("patterns/custom-exclusions.txt"), "bullshit\n");
        has(run("gvl reload"), "Gavelry configuration reloaded.");
        // The addition now matches, while the exclusion removes a word that matched before.
        has(run("gvl test bananas"), "matched: true");
        has(run("gvl test bullshit"), "matched: false");
    }

    @Test
    void testPrintsTheMatchDiagnosis() throws Exception {
        start();
        // Dots between the letters and the digit 1 used for i are normalized away before matching.
        has(run("gvl test b.u.l.l.s.h.1.t"), "normalized: bullshit", "matched: true", "category: PROFANITY",
                "pattern: bullshit", "profanity loaded: ");
        has(run("gvl test I passed the class"), "matched: false", "category: none");
    }

    @Test
    void tabCompletesSubcommandsNamesAndDurations() throws Exception {
        start();
        run("join Alice");
        has(run("tab Alice gvl c"), "completions: cases, case");
        has(run("tab Alice gvl mute A"), "completions: Alice");
        // The trailing space gives an empty last argument, so the duration choices are offered.
        has(run("tab console gvl mute Alice "), "completions: 10m, 1h, 1d, permanent");
    }
}
