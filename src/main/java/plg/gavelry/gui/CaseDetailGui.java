/*
 * Presents one moderation case to a staff member in two forms. open first prints the case's header
 * and chat context into the staff member's chat. It then opens a 27-slot inventory: the top row
 * holds a back arrow, the offender's head, the flagged message and their case history. The middle
 * row is filler, and the bottom row holds mute, kick, unmute, dismiss, reopen and close buttons.
 * The class only places items; nothing here reacts to clicks.
 */
package plg.gavelry.gui;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;

import plg.gavelry.cases.ActionHandler;
import plg.gavelry.cases.CaseManager;
import plg.gavelry.config.GavelryConfig;
import plg.gavelry.model.Case;
import plg.gavelry.model.ChatMessage;

/**
 * Inventory-based case file viewer for a single moderation case.
 * Also prints full chat context to the viewing staff member's chat.
 */
public class CaseDetailGui {

    /**
     * The inventory title is this prefix followed by the case id, for example Case #42.
     */
    public static final String TITLE_PREFIX = "Case #";
    /**
     * Only the time of day is shown, in the server's default zone, so messages from different days
     * look alike.
     */
    private static final DateTimeFormatter TIME_FMT =
            DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private final CaseManager caseManager;
    private final ActionHandler actionHandler;
    private final GavelryConfig config;

    public CaseDetailGui(CaseManager caseManager, ActionHandler actionHandler, GavelryConfig config) {
        this.caseManager = caseManager;
        this.actionHandler = actionHandler;
        this.config = config;
    }

    /**
     * A null case only gets a red chat message; no context is printed and no inventory is opened.
     */
    public void open(Player staff, Case c) {
        if (c == null) {
            staff.sendMessage(Component.text("Case not found.", NamedTextColor.RED));
            return;
        }

        // Print chat context to the staff member's chat
        printContext(staff, c);

        // Build inventory GUI
        Inventory inv = Bukkit.createInventory(null, 27,
                Component.text(TITLE_PREFIX + c.id(), NamedTextColor.GOLD));

        // Row 0: Back | player head | case info | history
        inv.setItem(0, GuiUtils.item(Material.ARROW, "<green>Back to List"));
        inv.setItem(1, buildPlayerHead(c));
        inv.setItem(2, buildCaseInfo(c));
        inv.setItem(3, buildPlayerHistory(c));
        // Slots 4 to 8 are filler, so the top row has exactly four live items in slots 0 to 3.
        for (int i = 4; i < 9; i++) inv.setItem(i, GuiUtils.filler());

        // Row 1: divider
        for (int i = 9; i < 18; i++) inv.setItem(i, GuiUtils.filler());

        // Row 2: action buttons
        inv.setItem(18, GuiUtils.item(Material.ORANGE_WOOL, "<yellow>Mute 10 minutes",
                List.of("<gray>Auto-mutes player for 10 minutes")));
        inv.setItem(19, GuiUtils.item(Material.ORANGE_WOOL, "<yellow>Mute 1 hour",
                List.of("<gray>Auto-mutes player for 1 hour")));
        inv.setItem(20, GuiUtils.item(Material.RED_WOOL, "<yellow>Mute 1 day",
                List.of("<gray>Auto-mutes player for 24 hours")));
        inv.setItem(21, GuiUtils.item(Material.RED_CONCRETE, "<red>Mute Permanent",
                List.of("<red>Permanent mute", "<gray>Cannot undo without /gvl unmute")));
        inv.setItem(22, GuiUtils.item(Material.TNT, "<red>Kick Player",
                List.of("<gray>Kicks player from server")));
        inv.setItem(23, GuiUtils.item(Material.LIME_WOOL, "<green>Unmute Player",
                List.of("<gray>Removes any active mute")));
        inv.setItem(24, GuiUtils.item(Material.GRAY_WOOL, "<gray>Dismiss",
                List.of("<gray>No violation found", "<gray>Closes case without action")));
        inv.setItem(25, GuiUtils.item(Material.YELLOW_WOOL, "<yellow>Reopen Case",
                List.of("<gray>Reopen a resolved case")));
        // The bottom row maps slot to action: 18 ten minutes, 19 one hour, 20 one day, 21
        // permanent, 22 kick, 23 unmute, 24 dismiss, 25 reopen, 26 close. The lore only describes
        // each button.
        inv.setItem(26, GuiUtils.item(Material.BARRIER, "<red>Close"));

        // The context lines are already in the staff member's chat before this inventory opens
        // over it.
        staff.openInventory(inv);
    }

    // -------------------------------------------------------------------------

    private void printContext(Player staff, Case c) {
        // Player text here goes into plain text components, so, unlike the MiniMessage lore in the
        // inventory, it needs no escaping to show as typed.
        staff.sendMessage(Component.text("─────────── Case #" + c.id() + " Context ───────────",
                NamedTextColor.GOLD, TextDecoration.BOLD));
        staff.sendMessage(Component.text("Player: ", NamedTextColor.YELLOW)
                .append(Component.text(c.playerName(), NamedTextColor.WHITE))
                .append(Component.text("  Category: ", NamedTextColor.YELLOW))
                .append(Component.text(c.category().name(), NamedTextColor.RED)));
        // A null matched pattern prints as N/A.
        staff.sendMessage(Component.text("Pattern matched: ", NamedTextColor.YELLOW)
                .append(Component.text(c.patternMatched() != null ? c.patternMatched() : "N/A",
                        NamedTextColor.WHITE)));
        staff.sendMessage(Component.empty());

        // An empty context prints a single gray placeholder line between the header and footer.
        List<ChatMessage> context = c.context();
        if (context.isEmpty()) {
            staff.sendMessage(Component.text("(No context available)", NamedTextColor.GRAY));
        } else {
            for (ChatMessage msg : context) {
                // Timestamps are epoch milliseconds; in a UTC zone, 0 prints as 00:00:00.
                String time = TIME_FMT.format(Instant.ofEpochMilli(msg.timestamp()));
                Component line;
                // The flagged message stands out with a bold red marker, a red sender name and
                // yellow text; other lines use gray and white.
                if (msg.flagged()) {
                    line = Component.text("[" + time + "] ", NamedTextColor.DARK_GRAY)
                            .append(Component.text("▶ FLAGGED ◀ ", NamedTextColor.RED, TextDecoration.BOLD))
                            .append(Component.text(msg.senderName() + ": ", NamedTextColor.RED))
                            .append(Component.text(msg.message(), NamedTextColor.YELLOW));
                } else {
                    line = Component.text("[" + time + "] ", NamedTextColor.DARK_GRAY)
                            .append(Component.text(msg.senderName() + ": ", NamedTextColor.GRAY))
                            .append(Component.text(msg.message(), NamedTextColor.WHITE));
                }
                staff.sendMessage(line);
            }
        }
        staff.sendMessage(Component.text("────────────────────────────────────────",
                NamedTextColor.GOLD));
    }

    /**
     * UUID.fromString throws IllegalArgumentException if the stored playerUuid is not a valid UUID
     * string, and that aborts open before the inventory is shown.
     */
    private ItemStack buildPlayerHead(Case c) {
        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        OfflinePlayer offlinePlayer = Bukkit.getOfflinePlayer(UUID.fromString(c.playerUuid()));
        meta.setOwningPlayer(offlinePlayer);
        // Item names and lore render in italics by default in the client, so italic is switched
        // off on each line.
        meta.displayName(Component.text(c.playerName(), NamedTextColor.GOLD).decoration(TextDecoration.ITALIC, false));
        List<Component> lore = new ArrayList<>();
        lore.add(Component.text("UUID: " + c.playerUuid(), NamedTextColor.GRAY)
                .decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("Case opened: " + GuiUtils.formatTimestamp(c.createdAt()),
                NamedTextColor.GRAY).decoration(TextDecoration.ITALIC, false));
        lore.add(Component.text("Status: ", NamedTextColor.YELLOW)
                .decoration(TextDecoration.ITALIC, false)
                .append(Component.text(c.status().name(), NamedTextColor.WHITE)));
        meta.lore(lore);
        skull.setItemMeta(meta);
        return skull;
    }

    /**
     * Builds the paper item from the flagged message, its category and the matched pattern,
     * showing N/A when there is no pattern.
     */
    private ItemStack buildCaseInfo(Case c) {
        // The player's text (a link found is the pattern) is escaped so that its tags show as typed.
        return GuiUtils.item(Material.PAPER, "<yellow>Flagged Message", List.of(
                "<white>" + MiniMessage.miniMessage().escapeTags(c.flaggedMessage()),
                "",
                "<yellow>Category: <white>" + c.category().name(),
                "<yellow>Pattern: <white>" + (c.patternMatched() != null
                        ? MiniMessage.miniMessage().escapeTags(c.patternMatched()) : "N/A")
        ));
    }

    /**
     * Tallies the player's cases as returned by getCasesForPlayer: the total, plus counts matched
     * by category name for SLURS and ADVERTISING only. Any other category shows up only in the
     * total.
     */
    private ItemStack buildPlayerHistory(Case c) {
        List<Case> history = caseManager.getCasesForPlayer(c.playerUuid());
        int total = history.size();
        long slurCount = history.stream().filter(h -> h.category().name().equals("SLURS")).count();
        long adCount = history.stream().filter(h -> h.category().name().equals("ADVERTISING")).count();

        List<String> lore = new ArrayList<>();
        lore.add("<yellow>Total past cases: <white>" + total);
        lore.add("<yellow>Slur violations: <white>" + slurCount);
        lore.add("<yellow>Advertising violations: <white>" + adCount);
        lore.add("");
        lore.add("<gray>Most recent cases:");
        // The first five cases in the list's order are shown, so with 7 cases the lore reads 7
        // total and lists five of them.
        history.stream().limit(5).forEach(h ->
                lore.add("<gray>  #" + h.id() + " " + h.category().name()
                        + " | " + GuiUtils.formatTimestamp(h.createdAt())));

        return GuiUtils.item(Material.BOOK, "<yellow>Player History", lore);
    }
}
