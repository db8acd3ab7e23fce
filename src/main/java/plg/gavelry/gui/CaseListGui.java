/*
 * Shows up to 500 recent cases in a 54-slot chest, 45 per page in the top five rows. The bottom
 * row has filler, Prev and Next arrows and a close barrier. Each case becomes one item, wool
 * colored by category while open and a gray pane otherwise, with status, id, player, category,
 * pattern, time, shortened message and any action in its name and lore.
 */
package plg.gavelry.gui;

import java.util.ArrayList;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

import plg.gavelry.cases.CaseManager;
import plg.gavelry.model.Case;
import plg.gavelry.model.CaseStatus;
import plg.gavelry.model.FilterCategory;

/**
 * Paginated chest-based case file browser.
 * Shows all recent cases with category-colored wool items.
 */
public class CaseListGui {

    public static final String TITLE_PREFIX = "Gavelry Cases";
    /**
     * 45 is five full rows of nine, leaving the sixth row for the footer.
     */
    private static final int CASES_PER_PAGE = 45;
    /**
     * Cases beyond this many are never fetched, so 500 cases fill at most ceil(500 / 45) = 12
     * pages.
     */
    static final int RECENT_LIMIT = 500;

    private final CaseManager caseManager;

    public CaseListGui(CaseManager caseManager) {
        this.caseManager = caseManager;
    }

    public void open(Player player, int page) {
        List<Case> cases = caseManager.getAllRecentCases(RECENT_LIMIT);
        // An empty list still yields one page, so the title reads Page 1/1 over an empty grid.
        int totalPages = Math.max(1, (int) Math.ceil(cases.size() / (double) CASES_PER_PAGE));
        // Out-of-range pages are clamped: -1 becomes 0, and 20 with 12 pages becomes 11.
        page = Math.max(0, Math.min(page, totalPages - 1));

        String title = TITLE_PREFIX + " (Page " + (page + 1) + "/" + totalPages + ")";
        Inventory inv = Bukkit.createInventory(null, 54, Component.text(title, NamedTextColor.GOLD));

        // Page index 2 shows cases 90 to 134 in slots 0 to 44; the last page fills only as many
        // slots as remain.
        int from = page * CASES_PER_PAGE;
        int to = Math.min(from + CASES_PER_PAGE, cases.size());
        for (int i = from; i < to; i++) {
            inv.setItem(i - from, buildCaseItem(cases.get(i)));
        }

        // Footer row (slots 45–53)
        for (int i = 45; i < 54; i++) inv.setItem(i, GuiUtils.filler());
        // An arrow is placed only when that neighbouring page exists; otherwise the filler pane
        // stays in the slot.
        if (page > 0) inv.setItem(45, GuiUtils.item(Material.ARROW, "<green>Prev Page"));
        if (page < totalPages - 1) inv.setItem(53, GuiUtils.item(Material.ARROW, "<green>Next Page"));
        inv.setItem(49, GuiUtils.item(Material.BARRIER, "<red>Close"));

        player.openInventory(inv);
    }

    private ItemStack buildCaseItem(Case c) {
        Material mat = categoryMaterial(c.category(), c.status());
        // Open cases are tagged in green, and every other status shows its enum name in gray.
        String statusTag = c.status() == CaseStatus.OPEN ? "<green>[OPEN]" : "<gray>[" + c.status().name() + "]";
        String name = statusTag + " <gold>#" + c.id() + " <gray>| <red>" + c.playerName();

        List<String> lore = new ArrayList<>();
        lore.add("<yellow>Category: <white>" + c.category().name());
        // The player's text (a link found is the pattern) is escaped so that its tags show as typed.
        lore.add("<yellow>Pattern: <white>" + (c.patternMatched() != null
                ? MiniMessage.miniMessage().escapeTags(c.patternMatched()) : "N/A"));
        lore.add("<yellow>Time: <white>" + GuiUtils.formatTimestamp(c.createdAt()));
        // Truncation happens before escaping, so the escaped text can exceed 40 characters.
        lore.add("<yellow>Message: <white>" + MiniMessage.miniMessage().escapeTags(truncate(c.flaggedMessage(), 40)));
        // The action line appears only on cases that are not open and have a recorded action.
        if (c.status() != CaseStatus.OPEN && c.actionTaken() != null) {
            lore.add("<yellow>Action: <white>" + c.actionTaken());
        }
        lore.add("");
        lore.add("<green>Click to view");

        return GuiUtils.item(mat, name, lore);
    }

    private Material categoryMaterial(FilterCategory cat, CaseStatus status) {
        // A case that is not open is a gray pane whatever its category. The switch lists four
        // categories with no default, so adding a FilterCategory constant stops this from
        // compiling until it is mapped.
        if (status != CaseStatus.OPEN) return Material.GRAY_STAINED_GLASS_PANE;
        return switch (cat) {
            case SLURS -> Material.RED_WOOL;
            case PROFANITY -> Material.ORANGE_WOOL;
            case ADVERTISING -> Material.YELLOW_WOOL;
            case SPAM -> Material.GRAY_WOOL;
        };
    }

    private String truncate(String s, int max) {
        if (s == null) return "";
        // Text longer than max keeps max − 1 characters plus an ellipsis, so a 45-character
        // message becomes 39 characters + … = 40. A null message becomes an empty string.
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }
}
