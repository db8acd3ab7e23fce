/*
 * Checks the chest GUIs for the case list and the case detail, driven by simulated clicks and
 * drags. cases(n) opens n profanity cases for Bob, whose number equals the order in which they
 * were sent. The tests check paging, which case a slot opens, the back and close buttons, every
 * action button with its permission, and that items cannot be taken out.
 */
package plg.gavelry;

import org.junit.jupiter.api.Test;

/** Jobs 22 and 23: the case list and case detail GUIs. */
class GuiTest extends ServerHarness {

    /**
     * Setting escalate-after to 0 keeps the repeated offences from escalating, so Bob stays
     * unmuted and all n cases stay OPEN.
     */
    void cases(int n) throws Exception {
        start();
        run("op Mod", "join Mod", "join Bob");
        config("escalate-after: 2\n    escalated-action: AUTO_MUTE\n    escalated-mute-duration: 30m",
                "escalate-after: 0\n    escalated-action: AUTO_MUTE\n    escalated-mute-duration: 30m");
        // The trailing number makes every message different, so the DUPLICATE spam check never
        // fires.
        for (int i = 1; i <= n; i++) run("chat Bob bullshit " + i);
    }

    @Test
    void listPagesOpenTheCaseShownAndBackReturnsToItsPage() throws Exception {
        cases(50);
        // The list is newest first, so with 50 cases slot 0 on page 1 is #50.
        has(run("cmd Mod gvl cases"), "Gavelry Cases (Page 1/2)", "[0] ORANGE_WOOL \"[OPEN] #50 | Bob\"");
        // Slot 53 goes to the next page. Page 2 starts at #5, so page 1 holds the 45 cases #50 to
        // #6.
        has(run("click Mod 53"), "Gavelry Cases (Page 2/2)", "[0] ORANGE_WOOL \"[OPEN] #5 | Bob\"");
        has(run("click Mod 0"), "[opened] Case #5");
        // In the case view slot 0 goes back to the list page it was opened from.
        has(run("click Mod 0"), "Gavelry Cases (Page 2/2)");
        // Slot 45 goes to the previous page.
        has(run("click Mod 45"), "Gavelry Cases (Page 1/2)");
        // A case flagged after the page was drawn does not shift which case a click opens.
        has(run("cmd Mod gvl cases 2", "chat Bob bullshit <b>51</b>", "click Mod 1"), "[opened] Case #4");
        // Clicks and drags in both GUIs must never move items out.
        String out = run("cmd Mod gvl cases", "click Mod 3", "drag Mod 3", "cmd Mod gvl case 51", "click Mod 2", "drag Mod 9");
        lacks(out, "[took]", "[dragged]");
        // The markup-like text in the message is shown literally, both in chat and on the item.
        has(out, "Message: bullshit <b>51</b>", "\"Flagged Message\" | bullshit <b>51</b>");
        // Slot 26 closes the case view.
        has(run("click Mod 26"), "@Mod: [closed] Case #51");
    }

    @Test
    void muteButtonsMuteOnlineAndOfflinePlayers() throws Exception {
        cases(2);
        // Slot 18 mutes for 10m and tells the muted player the reason.
        has(run("cmd Mod gvl case 1", "click Mod 18"), "@Mod: Player muted for 10m.",
                "@Bob: You have been muted. Duration: 10m. Reason: Chat filter violation (staff review)");
        has(run("chat Bob hi"), "@Bob: You are muted.", "Time remaining: 9m");
        run("quit Bob");
        // Slot 21 mutes permanently, and this also works while Bob is offline.
        has(run("cmd Mod gvl case 2", "click Mod 21"), "@Mod: Player muted for permanent.",
                "@Mod: [Gavelry] Bob has been muted for permanent.");
        has(run("join Bob", "chat Bob hi"), "@Bob: Time remaining: permanent");
        has(run("cmd Mod gvl cases"), "[RESOLVED] #1 | Bob", "[RESOLVED] #2 | Bob", "Action: MUTE");
    }

    @Test
    void kickUnmuteDismissAndReopenButtons() throws Exception {
        cases(3);
        // Bob is muted first so that the unmute button has something to undo.
        run("gvl mute Bob 1h");
        has(run("cmd Mod gvl case 1", "click Mod 23"), "@Mod: Player unmuted.");
        has(run("chat Bob hi"), "@Mod: <Bob> hi");
        has(run("cmd Mod gvl case 2", "click Mod 24"), "@Mod: Case #2 dismissed.");
        has(run("gvl case 2"), "| DISMISSED");
        has(run("cmd Mod gvl case 2", "click Mod 25"), "@Mod: Case #2 reopened.");
        has(run("gvl case 2"), "| OPEN");
        has(run("cmd Mod gvl case 3", "click Mod 22"), "@Mod: Player kicked.", "@Bob: [kicked]",
                "Reason: Kicked by staff: chat filter violation");
        // The kick button fails once Bob has left the server.
        has(run("cmd Mod gvl case 3", "click Mod 22"), "@Mod: Player is not online.");
        has(run("cmd Mod gvl cases"), "Action: UNMUTE", "Action: KICK");
    }

    @Test
    void buttonsNeedTheirPermissions() throws Exception {
        cases(1);
        // Both permissions are removed before the GUI opens.
        run("perm Mod gavelry.cases.handle false", "perm Mod gavelry.cases.reopen false", "cmd Mod gvl case 1");
        // The action buttons and the dismiss and reopen buttons give different refusal messages.
        has(run("click Mod 18"), "@Mod: You don't have permission to take actions on cases.");
        has(run("click Mod 24"), "@Mod: No permission.");
        has(run("click Mod 25"), "@Mod: No permission.");
        // The refused clicks leave the case unchanged.
        has(run("gvl case 1"), "| OPEN");
    }
}
