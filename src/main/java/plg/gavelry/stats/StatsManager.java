package plg.gavelry.stats;

import java.util.List;
import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

import plg.gavelry.model.FilterCategory;
import plg.gavelry.storage.DatabaseManager;
import plg.gavelry.storage.DatabaseManager.PatternStat;

/**
 * Builds the /gvl stats report from the counters the database gathers.
 */
public class StatsManager {

    /** How many patterns the report lists. */
    private static final int TOP_PATTERNS = 10;

    private final DatabaseManager db;

    public StatsManager(DatabaseManager db) {
        this.db = db;
    }

    /**
     * Sends the filter statistics: case totals (all and open), cases per category (every
     * category, 0 when none) and the most triggered patterns with their dismissal counts.
     * Dismissals mark likely false positives. The caller checks permissions.
     */
    public void sendReport(CommandSender sender) {
        int total = db.getCaseCount();
        int open = db.getOpenCaseCount();
        Map<FilterCategory, Integer> byCategory = db.getCaseCountsByCategory();
        List<PatternStat> top = db.getTopPatterns(TOP_PATTERNS);

        sender.sendMessage(Component.text("[Gavelry] Filter Statistics", NamedTextColor.GOLD));
        sender.sendMessage(Component.text("Total cases: " + total + " (open: " + open + ")",
                NamedTextColor.YELLOW));

        sender.sendMessage(Component.text("Cases by category:", NamedTextColor.YELLOW));
        for (FilterCategory cat : FilterCategory.values()) {
            int count = byCategory.getOrDefault(cat, 0);
            sender.sendMessage(Component.text("  " + cat.name() + ": " + count, NamedTextColor.WHITE));
        }

        sender.sendMessage(Component.text("Top patterns:", NamedTextColor.YELLOW));
        if (top.isEmpty()) {
            sender.sendMessage(Component.text("  (none yet)", NamedTextColor.GRAY));
            return;
        }
        for (PatternStat stat : top) {
            sender.sendMessage(Component.text("  '" + stat.pattern() + "' [" + stat.category().name()
                    + "] triggers: " + stat.triggers() + ", dismissals: " + stat.dismissals(),
                    NamedTextColor.WHITE));
        }
    }
}
