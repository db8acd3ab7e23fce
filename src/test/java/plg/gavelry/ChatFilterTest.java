/*
 * Drives chat through a StubServer running the built Gavelry jar and checks what each message
 * meets: the filter's categories and text normalizing, the configured action, escalation, staff
 * notices, case context, bypass permissions, mutes and spam history. Each test first calls
 * players(), and every test gets its own temporary folder, so case numbers start again at #1.
 * Settings change through config(), which edits config.yml and then reloads, so a change affects
 * only later messages.
 */
package plg.gavelry;

import org.junit.jupiter.api.Test;

/** Jobs 2 to 7 and 10 to 12: what chat meets on its way. */
class ChatFilterTest extends ServerHarness {

    /**
     * Boots a fresh server, makes Mod an operator and joins three players. Only Mod, as operator,
     * gets the staff notices and may view cases below.
     */
    void players() throws Exception {
        start();
        run("op Mod", "join Mod", "join Al", "join Bob");
    }

    @Test
    void flaggedMessageOpensCaseWithMarkedContextAndIsBlocked() throws Exception {
        players();
        // Al's clean message is broadcast and also kept as context, which is why it shows up when
        // case #1 is viewed later.
        has(run("chat Al hello there"), "@Bob: <Al> hello there");
        String out = run("chat Bob you are a fucking idiot");
        has(out, "Case #1 created for Bob [PROFANITY]");
        // A blocked message must never be broadcast, so no '<Bob>' chat line may appear anywhere
        // in the output.
        lacks(out, "<Bob>");
        // The case view lists the earlier message as context and marks only the flagged one.
        has(run("cmd Mod gvl case 1"), "Al: hello there", "▶ FLAGGED ◀ Bob: you are a fucking idiot");
        // Leetspeak, spaced letters and the Cyrillic lookalikes 'с' and 'ѕ'.
        has(run("chat Al what the fu(k"), "Case #2 created for Al [PROFANITY]");
        // Each variant opens a case of its own, so within this test the numbers run on from #2 to
        // #5.
        has(run("chat Mod f u c k this"), "Case #3 created for Mod [PROFANITY]");
        has(run("chat Bob fu\u0441k off"), "Case #4 created for Bob [PROFANITY]");
        has(run("chat Al bull\u0455hit"), "Case #5 created for Al [PROFANITY]");
    }

    @Test
    void queueReviewWarnsAndLeavesTheCaseOpen() throws Exception {
        players();
        // Under the default action the sender is warned, hears a sound and has the message
        // removed, and Mod is told the case number.
        has(run("chat Bob bullshit"), "@Bob: ⚠ Warning: Your message was removed.",
                "@Bob: (sound ENTITY_VILLAGER_NO", "@Mod: [Gavelry] Bob triggered PROFANITY filter. Case #1.");
        // From the console, gvl case prints a one-line summary, and the case is still OPEN because
        // queue review resolves nothing.
        has(run("gvl case 1"), "| PROFANITY | OPEN");
    }

    @Test
    void warnOnlyLetsTheMessageThroughAndResolvesAsWarn() throws Exception {
        players();
        // String.replace in edit changes every occurrence, so every category whose action is
        // QUEUE_REVIEW becomes WARN_ONLY, not only PROFANITY.
        config("action: QUEUE_REVIEW", "action: WARN_ONLY");
        // Under WARN_ONLY the message still reaches Al, while Bob is warned anyway.
        has(run("chat Bob bullshit"), "@Al: <Bob> bullshit", "@Bob: ⚠ Warning");
        has(run("cmd Mod gvl cases"), "[RESOLVED] #1 | Bob", "Action: WARN");
    }

    @Test
    void autoMuteStoresTheMuteAndBroadcasts() throws Exception {
        players();
        // The slur category auto-mutes with a default duration of 1d and tells every player,
        // including Al.
        String out = run("chat Bob nigger");
        has(out, "@Bob: (sound BLOCK_ANVIL_LAND", "@Bob: You have been muted. Duration: 1d.",
                "@Al: [Gavelry] Bob has been muted for 1d. Reason: Hate Speech / Slur (auto-mute)");
        lacks(out, "<Bob>");
        has(run("cmd Mod gvl cases"), "[RESOLVED] #1 | Bob", "Action: AUTO_MUTE");
        // The mute is stored, so Bob's next message is blocked with the same reason.
        has(run("chat Bob hi"), "@Bob: You are muted. Reason: Hate Speech / Slur (auto-mute)");
    }

    @Test
    void autoKickShowsTheKickScreen() throws Exception {
        players();
        // The block with a 1h mute-duration is the only one switched to AUTO_KICK, and the kick
        // reason below shows that it is the advertising category.
        config("action: AUTO_MUTE\n    mute-duration: 1h", "action: AUTO_KICK\n    mute-duration: 1h");
        // A host name with a port counts as advertising, and the kick screen goes to Bob.
        has(run("chat Bob join at play.example.net:25565"),
                "@Bob: [kicked] Gavelry", "You have been kicked from this server.", "Reason: Advertising / Link",
                "Bob was kicked");
        has(run("cmd Mod gvl cases"), "Action: AUTO_KICK");
    }

    @Test
    void repeatedOffencesEscalate() throws Exception {
        players();
        run("chat Bob bullshit");
        // The second profanity offence within 24 hours reaches the threshold of 2, so the action
        // escalates to a 30m mute.
        has(run("chat Bob bullshit again"), "offenses-24h=2 threshold=2 → ESCALATE to AUTO_MUTE",
                "@Bob: You have been muted. Duration: 30m. Reason: Profanity (auto-mute, escalated)");
        // A moment after a 30m mute starts, the remaining time reads 29m, not 30m.
        has(run("chat Bob hello"), "@Bob: You are muted.", "Time remaining: 29m");
    }

    @Test
    void onlyCaseViewersGetTheStaffNotice() throws Exception {
        players();
        String out = run("chat Bob bullshit");
        has(out, "@Mod: [Gavelry] Bob triggered PROFANITY filter. Case #1. Review");
        // Al is not an operator, so Al must not receive the staff notice.
        lacks(out, "@Al: [Gavelry]");
    }

    @Test
    void followingMessagesUpToContextAfterJoinTheCase() throws Exception {
        players();
        // With context-after set to 2, exactly the next two messages join case #1.
        config("context-after: 20", "context-after: 2");
        run("chat Bob bullshit", "chat Al first after", "chat Mod second after", "chat Al third after");
        String out = run("cmd Mod gvl case 1");
        has(out, "FLAGGED ◀ Bob: bullshit", "Al: first after", "Mod: second after");
        // The third message after the flag falls outside the window.
        lacks(out, "third after");
    }

    @Test
    void explicitBypassSkipsAllOrOneCategory() throws Exception {
        players();
        // Al is an operator but has only the profanity bypass, while Bob has the full bypass.
        run("op Al", "perm Bob gavelry.bypass true", "perm Al gavelry.bypass.profanity true");
        has(run("chat Bob nigger"), "@Mod: <Bob> nigger");
        has(run("chat Al bullshit"), "@Mod: <Al> bullshit");
        // The profanity bypass does not cover SLURS, so Al is still flagged.
        has(run("chat Al faggot"), "Case #1 created for Al [SLURS]");
        // Being an operator grants no bypass by itself, so Mod is flagged.
        has(run("chat Mod bullshit"), "Case #2 created for Mod [PROFANITY]");
    }

    @Test
    void mutedChatIsBlockedWithReasonAndTimeLeft() throws Exception {
        players();
        has(run("gvl mute Bob 1h spam links"), "Bob muted for 1h.");
        String out = run("chat Bob hello");
        // Just after a 1h mute starts, the remaining time reads 59m.
        has(out, "@Bob: You are muted. Reason: spam links", "@Bob: Time remaining: 59m");
        lacks(out, "<Bob>");
    }

    @Test
    void expiredMuteIsClearedAtJoin() throws Exception {
        players();
        run("gvl mute Bob 1s", "quit Bob");
        // Sleeping 1100 ms lets the 1s mute run out while Bob is offline, so it is cleared when he
        // joins again.
        Thread.sleep(1100);
        has(run("join Bob"), "@Bob: Your mute has expired. You can chat again.");
        has(run("chat Bob hello"), "@Al: <Bob> hello");
    }

    @Test
    void quittingClearsTheSpamHistory() throws Exception {
        players();
        // Three identical messages do not trigger the spam check, and quitting then throws that
        // history away.
        run("chat Bob same words", "chat Bob same words", "chat Bob same words", "quit Bob", "join Bob");
        // If the history had survived the quit, this would be the fourth identical message and
        // would be flagged.
        has(run("chat Bob same words"), "@Al: <Bob> same words");
        run("chat Bob same words", "chat Bob same words");
        // After rejoining, this is the fourth identical message, so DUPLICATE spam fires.
        has(run("chat Bob same words"), "triggered SPAM (pattern: 'DUPLICATE')");
    }
}
