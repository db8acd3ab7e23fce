/*
 * Dispatches the /gvl subcommands and offers tab completion for them. Each subcommand checks its
 * own permission first and replies with a usage line when arguments are missing. Every path
 * returns true, so Bukkit never prints its own usage text. Players get the case list and detail
 * GUIs, opened through the scheduler, while the console gets plain text. mute, unmute and lookup
 * resolve names through resolvePlayer, which accepts online players and offline ones who have
 * played before.
 */
package plg.gavelry.command;

import java.util.Arrays;
import java.util.List;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

import plg.gavelry.cases.ActionHandler;
import plg.gavelry.cases.CaseManager;
import plg.gavelry.config.GavelryConfig;
import plg.gavelry.detection.PatternMatcher;
import plg.gavelry.gavelry.Gavelry;
import plg.gavelry.gui.CaseDetailGui;
import plg.gavelry.gui.CaseListGui;
import plg.gavelry.gui.GuiUtils;
import plg.gavelry.model.Case;
import plg.gavelry.mute.MuteProvider;
import plg.gavelry.stats.StatsManager;

/**
 * Handles all /gvl commands.
 */
public class GavelryCommand implements CommandExecutor, TabCompleter
{
    private final Gavelry         plugin;
    private final GavelryConfig   config;
    private final CaseManager     caseManager;
    private final ActionHandler   actionHandler;
    private final MuteProvider    muteProvider;
    private final CaseListGui     caseListGui;
    private final CaseDetailGui   caseDetailGui;
    private final StatsManager    statsManager;
    private final PatternMatcher  patternMatcher;

    public GavelryCommand(
        Gavelry plugin, GavelryConfig config, CaseManager caseManager,
        ActionHandler actionHandler, MuteProvider muteProvider,
        CaseListGui caseListGui, CaseDetailGui caseDetailGui,
        StatsManager statsManager, PatternMatcher patternMatcher)
    {
        this.plugin         = plugin;
        this.config         = config;
        this.caseManager    = caseManager;
        this.actionHandler  = actionHandler;
        this.muteProvider   = muteProvider;
        this.caseListGui    = caseListGui;
        this.caseDetailGui  = caseDetailGui;
        this.statsManager   = statsManager;
        this.patternMatcher = patternMatcher;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if (args.length == 0) { sendHelp(sender); return true; }

        // Lowercasing makes subcommand names case-insensitive; anything unrecognised shows help.
        return switch (args[0].toLowerCase())
        {
            case "cases", "list"  -> cmdCases(sender, args);
            case "case"           -> cmdCase(sender, args);
            case "reload"         -> cmdReload(sender);
            case "stats"          -> cmdStats(sender);
            case "mute"           -> cmdMute(sender, args);
            case "unmute"         -> cmdUnmute(sender, args);
            case "lookup"         -> cmdLookup(sender, args);
            case "test"           -> cmdTest(sender, args);
            case "help"           -> { sendHelp(sender); yield true; }
            default               -> { sendHelp(sender); yield true; }
        };
    }

    private boolean cmdCases(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("gavelry.cases.view"))
        {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }

        if (sender instanceof Player player)
        {
            // Pages are 1-based for users and 0-based for the GUI: "/gvl cases 3" opens page 2,
            // "0" or a negative clamps to 0, and non-numeric input keeps page 0.
            int page = 0;
            if (args.length > 1)
            {
                try { page = Math.max(0, Integer.parseInt(args[1]) - 1); }
                catch (NumberFormatException ignored) {}
            }
            // The lambda needs an effectively final copy of page.
            final int finalPage = page;
            // The GUI is opened through runTask on the main server thread rather than inline.
            plugin.getServer().getScheduler().runTask(plugin,
                () -> caseListGui.open(player, finalPage));
        }
        else
        {
            // Console fallback — text list
            List<Case> cases = caseManager.getOpenCases();
            if (cases.isEmpty()) { sender.sendMessage("No open cases."); return true; }
            sender.sendMessage("=== Open Cases (" + cases.size() + ") ===");
            for (Case c : cases)
                sender.sendMessage("  #" + c.id() + " | " + c.playerName()
                    + " | " + c.category() + " | " + GuiUtils.formatTimestamp(c.createdAt()));
        }
        return true;
    }

    private boolean cmdCase(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("gavelry.cases.view"))
        {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }

        if (args.length < 2)
        {
            sender.sendMessage(Component.text("Usage: /gvl case <id>", NamedTextColor.RED));
            return true;
        }

        int caseId;
        // A non-numeric id is rejected before any lookup.
        try { caseId = Integer.parseInt(args[1]); }
        catch (NumberFormatException e)
        {
            sender.sendMessage(Component.text("Invalid case ID.", NamedTextColor.RED));
            return true;
        }

        // The Optional is unwrapped to null so the not-found reply can follow.
        Case c = caseManager.getCase(caseId).orElse(null);
        if (c == null)
        {
            sender.sendMessage(Component.text("Case #" + caseId + " not found.", NamedTextColor.RED));
            return true;
        }

        if (sender instanceof Player player)
        {
            // The found case is captured and handed to the detail GUI, so the GUI does not look it
            // up again.
            plugin.getServer().getScheduler().runTask(plugin,
                () -> caseDetailGui.open(player, c));
        }
        else
        {
            sender.sendMessage("Case #" + c.id() + " | " + c.playerName()
                + " | " + c.category() + " | " + c.status());
            sender.sendMessage("Message: " + c.flaggedMessage());
            sender.sendMessage("Pattern: " + c.patternMatched());
            // Console output only counts the context messages instead of printing them.
            sender.sendMessage("Context messages: " + c.context().size());
        }
        return true;
    }

    private boolean cmdReload(CommandSender sender)
    {
        if (!sender.hasPermission("gavelry.config.reload"))
        {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }
        // The confirmation is sent after reloadPlugin returns.
        plugin.reloadPlugin();
        sender.sendMessage(Component.text("Gavelry configuration reloaded.", NamedTextColor.GREEN));
        return true;
    }

    private boolean cmdStats(CommandSender sender)
    {
        if (!sender.hasPermission("gavelry.stats.view"))
        {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }
        statsManager.sendReport(sender);
        return true;
    }

    private boolean cmdMute(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("gavelry.cases.handle"))
        {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2)
        {
            sender.sendMessage(Component.text("Usage: /gvl mute <player> [duration] [reason]", NamedTextColor.RED));
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null)
        {
            sender.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
            return true;
        }

        // Without a duration argument -1L is passed to mute and to formatDuration in the
        // confirmation; otherwise parseDuration's result is used.
        long durationMs = args.length > 2 ? GavelryConfig.parseDuration(args[2]) : -1L;
        // Everything after the duration becomes the reason: "/gvl mute <name> 1h spam in chat"
        // gives duration "1h" and reason "spam in chat".
        String reason   = args.length > 3 ? String.join(" ",
            Arrays.copyOfRange(args, 3, args.length)) : "Manual mute";

        muteProvider.mute(target, durationMs, reason, sender, null);

        sender.sendMessage(Component.text(target.getName() + " muted for "
            + GavelryConfig.formatDuration(durationMs) + ".", NamedTextColor.GREEN));
        return true;
    }

    private boolean cmdUnmute(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("gavelry.cases.handle"))
        {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2)
        {
            sender.sendMessage(Component.text("Usage: /gvl unmute <player>", NamedTextColor.RED));
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null)
        {
            sender.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
            return true;
        }
        // unmute is called whether or not the target is muted, with the sender passed as the
        // acting party.
        muteProvider.unmute(target, sender);
        sender.sendMessage(Component.text(target.getName() + " unmuted.", NamedTextColor.GREEN));
        return true;
    }

    private boolean cmdLookup(CommandSender sender, String[] args)
    {
        if (!sender.hasPermission("gavelry.player.history.view"))
        {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2)
        {
            sender.sendMessage(Component.text("Usage: /gvl lookup <player>", NamedTextColor.RED));
            return true;
        }
        OfflinePlayer target = resolvePlayer(args[1]);
        if (target == null)
        {
            sender.sendMessage(Component.text("Player not found.", NamedTextColor.RED));
            return true;
        }

        // Cases are looked up by UUID string, so they are found even if the player has changed
        // name.
        List<Case> history = caseManager.getCasesForPlayer(target.getUniqueId().toString());
        sender.sendMessage(Component.text("[" + target.getName() + "] " + history.size() + " cases", NamedTextColor.GOLD));

        // Only the first 20 cases in the returned order are shown; the rest are counted in the
        // closing line.
        history.stream().limit(20).forEach(c ->
        {
            // The status is shown as the first character of its enum name in brackets.
            String status = "[" + c.status().name().charAt(0) + "]";
            sender.sendMessage(Component.text(
                "  " + status + " #" + c.id() + " " + c.category()
                + " | " + GuiUtils.formatTimestamp(c.createdAt())
                + " | " + truncate(c.flaggedMessage(), 40),
                NamedTextColor.WHITE));
        });

        // With 27 cases, 20 lines are shown and then "... and 7 more.".
        if (history.size() > 20)
            sender.sendMessage(Component.text("  ... and " + (history.size() - 20) + " more.", NamedTextColor.GRAY));

        return true;
    }

    private boolean cmdTest(CommandSender sender, String[] args)
    {
        // The test command shares the reload permission node.
        if (!sender.hasPermission("gavelry.config.reload"))
        {
            sender.sendMessage(Component.text("No permission.", NamedTextColor.RED));
            return true;
        }
        if (args.length < 2)
        {
            sender.sendMessage(Component.text("Usage: /gvl test <message>", NamedTextColor.RED));
            return true;
        }
        // All words after "test" are joined with single spaces into the message to diagnose.
        String message = String.join(" ", Arrays.copyOfRange(args, 1, args.length));
        String[] lines  = patternMatcher.diagnose(message);
        sender.sendMessage(Component.text("[Gavelry] Test Result", NamedTextColor.GOLD));
        for (String line : lines)
        {
            NamedTextColor color;
            // Colour comes from each diagnose line: "matched: true" green, "matched: false" red,
            // any other line containing "loaded: 0" red, and everything else yellow. The prefix
            // checks run first, so a matched line is never caught by the contains test.
            if      (line.startsWith("matched: true"))  color = NamedTextColor.GREEN;
            else if (line.startsWith("matched: false")) color = NamedTextColor.RED;
            else if (line.contains("loaded: 0"))        color = NamedTextColor.RED;
            else                                         color = NamedTextColor.YELLOW;
            sender.sendMessage(Component.text("  " + line, color));
        }
        return true;
    }


    private void sendHelp(CommandSender sender)
    {
        sender.sendMessage(
            Component.text("[", NamedTextColor.DARK_GRAY)
                .append(Component.text("Gavelry", NamedTextColor.GOLD))
                .append(Component.text("]", NamedTextColor.DARK_GRAY))
                .append(Component.text(" Commands", NamedTextColor.WHITE))
        );
        sender.sendMessage(cmd("/gvl cases [page]",           "Open the case review list"));
        sender.sendMessage(cmd("/gvl case <id>",              "View a specific case"));
        sender.sendMessage(cmd("/gvl mute <player> [duration] [reason]", "Manually mute a player"));
        sender.sendMessage(cmd("/gvl unmute <player>",        "Remove a mute from a player"));
        sender.sendMessage(cmd("/gvl lookup <player>",        "View a player's case history"));
        sender.sendMessage(cmd("/gvl stats",                  "View filter statistics"));
        sender.sendMessage(cmd("/gvl reload",                 "Reload the configuration"));
        sender.sendMessage(cmd("/gvl test <message>",          "Test how a message is matched"));
    }

    /**
     * Builds one indented help row: yellow usage, then grey description.
     */
    private Component cmd(String usage, String desc)
    {
        return Component.text("  ", NamedTextColor.DARK_GRAY)
            .append(Component.text(usage, NamedTextColor.YELLOW))
            .append(Component.text("  ", NamedTextColor.DARK_GRAY))
            .append(Component.text(desc, NamedTextColor.GRAY));
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args)
    {
        // First-argument completion keeps names starting with what was typed, so "mu" offers mute
        // and nothing else.
        if (args.length == 1)
            return List.of("cases","case","reload","stats","mute","unmute","lookup","help").stream()
                .filter(s -> s.startsWith(args[0].toLowerCase())).toList();
        // Name completion suggests only online players, although resolvePlayer also accepts
        // offline ones.
        if (args.length == 2 && (args[0].equalsIgnoreCase("mute") || args[0].equalsIgnoreCase("unmute") || args[0].equalsIgnoreCase("lookup")))
            return Bukkit.getOnlinePlayers().stream()
                .map(Player::getName)
                .filter(n -> n.toLowerCase().startsWith(args[1].toLowerCase()))
                .toList();
        // Fixed suggestions for the duration slot of mute.
        if (args.length == 3 && args[0].equalsIgnoreCase("mute"))
            return List.of("10m","1h","1d","permanent");
        return List.of();
    }


    /**
     * An exact online name wins. Otherwise an offline player is returned only if they have played
     * before, and null makes callers reply "Player not found.".
     */
    private OfflinePlayer resolvePlayer(String name)
    {
        Player online = Bukkit.getPlayerExact(name);
        if (online != null) return online;
        OfflinePlayer offline = Bukkit.getOfflinePlayer(name);
        return offline.hasPlayedBefore() ? offline : null;
    }

    /**
     * A 50-character string with max 40 becomes its first 39 characters plus "…", 40 in all;
     * strings of 40 or fewer pass unchanged and null becomes "".
     */
    private String truncate(String s, int max)
    {
        if (s == null) return "";
        return s.length() > max ? s.substring(0, max - 1) + "…" : s;
    }
}
