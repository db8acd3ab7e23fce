/*
 * Handles player interaction with the two case-review inventory screens, which it recognises by
 * the plain-text title prefix. It cancels every click and drag on them, and turns clicks in the
 * top inventory into page turns, case openings or staff actions. The list page is parsed from the
 * list title and the case id from the detail title. Two per-player maps hold the opened case and
 * the list page for the Back button until the view closes for a reason other than opening another
 * inventory. Staff actions check permissions and the case, then go through ActionHandler for
 * online targets or MuteProvider for offline ones.
 */
package plg.gavelry.gui;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;

import plg.gavelry.cases.ActionHandler;
import plg.gavelry.cases.CaseManager;
import plg.gavelry.config.GavelryConfig;
import plg.gavelry.model.Case;
import plg.gavelry.model.CaseStatus;
import plg.gavelry.mute.MuteProvider;

/**
 * Routes inventory click events for both GUI screens.
 */
public class GuiListener implements Listener {

    /**
     * Collaborators given by the constructor; the plugin is needed only to schedule GUI opens
     * through the Bukkit scheduler.
     */
    private final Plugin plugin;
    private final CaseManager caseManager;
    private final ActionHandler actionHandler;
    private final CaseListGui caseListGui;
    private final CaseDetailGui caseDetailGui;
    private final MuteProvider muteProvider;

    /** Tracks which case each player last opened the detail view for. */
    private final Map<UUID, Integer> openCase  = new HashMap<>();
    /**
     * Zero-based list page per player, read by the back button. Entries are removed when a view
     * closes, but not when a new inventory replaces it.
     */
    private final Map<UUID, Integer> listPage  = new HashMap<>();

    public GuiListener(Plugin plugin, CaseManager caseManager, ActionHandler actionHandler,
                        CaseListGui caseListGui, CaseDetailGui caseDetailGui,
                        MuteProvider muteProvider) {
        this.plugin        = plugin;
        this.caseManager   = caseManager;
        this.actionHandler = actionHandler;
        this.caseListGui   = caseListGui;
        this.caseDetailGui = caseDetailGui;
        this.muteProvider  = muteProvider;
    }

    // -------------------------------------------------------------------------
    // Event routing
    // -------------------------------------------------------------------------

    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Only players act on these screens. A null clicked inventory means the click landed
        // outside the window, so nothing happens.
        if (!(event.getWhoClicked() instanceof Player player)) return;
        if (event.getClickedInventory() == null) return;

        // The title is flattened to plain text so a styled title still matches the plain string
        // prefixes.
        String title = PlainTextComponentSerializer.plainText()
                .serialize(event.getView().title());

        if (title.startsWith(CaseListGui.TITLE_PREFIX)) {
            // Cancelled for clicks in both the top and bottom inventory, so shift-clicks from the
            // player's own inventory cannot move items into the screen either.
            event.setCancelled(true);
            // Slot numbers only mean buttons in the top inventory; clicks in the bottom inventory
            // are blocked and otherwise ignored.
            if (event.getClickedInventory() == event.getView().getTopInventory()) {
                handleListClick(player, event.getSlot(), title,
                        event.getView().getTopInventory().getItem(event.getSlot()));
            }
        } else if (title.startsWith(CaseDetailGui.TITLE_PREFIX)) {
            event.setCancelled(true);
            if (event.getClickedInventory() == event.getView().getTopInventory()) {
                handleDetailClick(player, event.getSlot(), title);
            }
        }
    }

    /**
     * Drags fire separately from clicks and can place items across several slots, so they are
     * cancelled on both screens as well.
     */
    @EventHandler
    public void onInventoryDrag(InventoryDragEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        String title = PlainTextComponentSerializer.plainText()
                .serialize(event.getView().title());
        if (title.startsWith(CaseListGui.TITLE_PREFIX) || title.startsWith(CaseDetailGui.TITLE_PREFIX)) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onClose(InventoryCloseEvent event) {
        // Both the opened case and the list page are dropped when the view closes, but kept while
        // a new inventory (a page turn, a case, Back) replaces it.
        if (!(event.getPlayer() instanceof Player player)) return;
        if (event.getReason() == InventoryCloseEvent.Reason.OPEN_NEW) return;
        // Clean up session state when the inventory closes
        openCase.remove(player.getUniqueId());
        listPage.remove(player.getUniqueId());
    }

    // -------------------------------------------------------------------------
    // List screen handler
    // -------------------------------------------------------------------------

    private void handleListClick(Player player, int slot, String title, ItemStack clicked) {
        // Checked before the slot switch, so without gavelry.cases.view even the page and close
        // buttons only send this message.
        if (!player.hasPermission("gavelry.cases.view")) {
            player.sendMessage(Component.text(
                    "You don't have permission to view cases.", NamedTextColor.RED));
            return;
        }

        // The page shown is read from the title, "Gavelry Cases (Page 2/3)" giving 1.
        int currentPage = Integer.parseInt(title.replaceAll(".*Page (\\d+)/.*", "$1")) - 1;

        // Every page change is stored in listPage before the open, so Back from a detail view
        // returns to the page last shown.
        switch (slot) {
            case 45 -> { // Previous page
                // On the first page currentPage is 0, so max(0, -1) reopens page 0.
                int newPage = Math.max(0, currentPage - 1);
                listPage.put(player.getUniqueId(), newPage);
                // The open is scheduled through the scheduler instead of called inside the click
                // event, so the new inventory replaces this one after the event is handled.
                Bukkit.getScheduler().runTask(plugin, () ->
                        caseListGui.open(player, newPage));
            }
            case 53 -> { // Next page
                // Not capped here; CaseListGui.open clamps it, so past the last page the last
                // page opens again.
                int newPage = currentPage + 1;
                listPage.put(player.getUniqueId(), newPage);
                Bukkit.getScheduler().runTask(plugin, () ->
                        caseListGui.open(player, newPage));
            }
            case 49 -> { // Close
                // Closing fires InventoryCloseEvent with a reason other than OPEN_NEW, so onClose
                // clears both maps for this player.
                player.closeInventory();
            }
            default -> {
                // Slots 0-44 are case heads; empty slots hold no item.
                if (slot < 45 && clicked != null) {
                    // Click on a case head — open its detail view. The id is read from the item's
                    // name, "[OPEN] #12 | Bob" giving 12, so cases flagged since the list was
                    // drawn cannot shift which case opens.
                    String name = PlainTextComponentSerializer.plainText()
                            .serialize(clicked.getItemMeta().displayName());
                    // The regex keeps the digits between '#' and the next space. If no case with
                    // that id exists, the click does nothing.
                    var found = caseManager.getCase(Integer.parseInt(name.replaceAll(".*#(\\d+) .*", "$1")));
                    if (found.isPresent()) {
                        Case c = found.get();
                        openCase.put(player.getUniqueId(), c.id());
                        // The page the case was picked from is saved so Back lands on it.
                        listPage.put(player.getUniqueId(), currentPage);
                        Bukkit.getScheduler().runTask(plugin, () ->
                                caseDetailGui.open(player, c));
                    }
                }
            }
        }
    }

    // -------------------------------------------------------------------------
    // Detail screen handler
    // -------------------------------------------------------------------------

    private void handleDetailClick(Player player, int slot, String title) {
        // Parse case ID from title
        int caseId;
        try {
            // The title is the prefix followed by the id, so trimming the remainder gives the
            // number. An unparsable title closes the view instead of acting on some other case.
            caseId = Integer.parseInt(title.substring(CaseDetailGui.TITLE_PREFIX.length()).trim());
        } catch (NumberFormatException e) {
            player.closeInventory();
            return;
        }

        // A missing case becomes null. Back and Close still work, and each action helper checks
        // for null itself.
        Case c = caseManager.getCase(caseId).orElse(null);

        switch (slot) {
            case 0 -> { // Back button
                // Page 0 is used when no page was recorded, for example after the list view was
                // closed earlier.
                int page = listPage.getOrDefault(player.getUniqueId(), 0);
                Bukkit.getScheduler().runTask(plugin, () ->
                        caseListGui.open(player, page));
            }
            // Durations are in milliseconds: 10 minutes is 600,000 ms, one hour 3,600,000, one day
            // 86,400,000.
            case 18 -> staffMute(player, c, TimeUnit.MINUTES.toMillis(10));
            case 19 -> staffMute(player, c, TimeUnit.HOURS.toMillis(1));
            case 20 -> staffMute(player, c, TimeUnit.DAYS.toMillis(1));
            // -1 is the permanent-mute value defined by MuteProvider.mute.
            case 21 -> staffMute(player, c, -1);
            case 22 -> staffKick(player, c);
            case 23 -> staffUnmute(player, c);
            case 24 -> staffDismiss(player, c);
            case 25 -> staffReopen(player, c);
            case 26 -> player.closeInventory();
        }
    }

    // -------------------------------------------------------------------------
    // Staff action helpers
    // -------------------------------------------------------------------------

    private void staffMute(Player staff, Case c, long durationMs) {
        // The permission check comes before the null check, so only staff with
        // gavelry.cases.handle learn that a case is missing.
        if (!staff.hasPermission("gavelry.cases.handle")) {
            staff.sendMessage(Component.text(
                    "You don't have permission to take actions on cases.", NamedTextColor.RED));
            return;
        }
        if (c == null) {
            staff.sendMessage(Component.text("Case not found.", NamedTextColor.RED));
            return;
        }

        // playerUuid is stored as a string; UUID.fromString throws on a malformed value.
        Player target = Bukkit.getPlayer(UUID.fromString(c.playerUuid()));
        // An offline target is muted through the provider, and the case is resolved here directly,
        // because ActionHandler.staffMute takes an online Player.
        if (target == null) {
            // Player offline — mute by UUID via provider
            OfflinePlayer offline =
                    Bukkit.getOfflinePlayer(UUID.fromString(c.playerUuid()));
            String reason = "Chat filter violation (staff review)";
            String dur    = GavelryConfig.formatDuration(durationMs);
            // The case id is passed on so a provider that stores it, as the builtin one does,
            // links the mute to this case.
            muteProvider.mute(offline, durationMs, reason, staff, c.id());
            // Records the handler's UUID and name, the action MUTE and the formatted duration as
            // the case's resolution.
            caseManager.resolveCase(c.id(), CaseStatus.RESOLVED,
                    staff.getUniqueId().toString(), staff.getName(), "MUTE", dur);
            // OfflinePlayer.getName can return null for a player this server has not seen, so the
            // stored UUID is shown instead.
            String name = offline.getName() != null ? offline.getName() : c.playerUuid();
            // MiniMessage tags colour the announcement; the name and duration are inserted as raw
            // text into the markup.
            String broadcastMsg = "<gray>[<gold>Gavelry</gold>] <white>" + name
                    + " <red>has been muted for <white>" + dur + "<red>.";
            Bukkit.broadcast(
                    MiniMessage.miniMessage().deserialize(broadcastMsg));
        } else {
            // Online targets are handled entirely by ActionHandler; no broadcast or case
            // resolution happens in this branch.
            actionHandler.staffMute(target, durationMs,
                    "Chat filter violation (staff review)", staff, c.id());
        }

        // The confirmation is sent on both paths, using the same formatted duration.
        staff.sendMessage(Component.text(
                "Player muted for " + GavelryConfig.formatDuration(durationMs) + ".",
                NamedTextColor.GREEN));
        staff.closeInventory();
    }

    /**
     * Online targets go through ActionHandler with the case id. Offline ones are unmuted through
     * the provider alone, whose unmute takes no case id.
     */
    private void staffUnmute(Player staff, Case c) {
        if (!staff.hasPermission("gavelry.cases.handle")) {
            staff.sendMessage(Component.text("No permission.", NamedTextColor.RED)); return;
        }
        if (c == null) return;
        Player target = Bukkit.getPlayer(UUID.fromString(c.playerUuid()));
        if (target != null) {
            actionHandler.staffUnmute(target, staff, c.id());
        } else {
            OfflinePlayer offline =
                    Bukkit.getOfflinePlayer(UUID.fromString(c.playerUuid()));
            muteProvider.unmute(offline, staff);
        }
        staff.sendMessage(Component.text("Player unmuted.", NamedTextColor.GREEN));
        staff.closeInventory();
    }

    /**
     * A kick needs an online player, so an offline target is only reported back to staff.
     */
    private void staffKick(Player staff, Case c) {
        if (!staff.hasPermission("gavelry.cases.handle")) {
            staff.sendMessage(Component.text("No permission.", NamedTextColor.RED)); return;
        }
        if (c == null) return;
        Player target = Bukkit.getPlayer(UUID.fromString(c.playerUuid()));
        if (target == null) {
            staff.sendMessage(Component.text("Player is not online.", NamedTextColor.RED)); return;
        }
        actionHandler.staffKick(target, "Kicked by staff: chat filter violation", staff, c.id());
        staff.sendMessage(Component.text("Player kicked.", NamedTextColor.GREEN));
        staff.closeInventory();
    }

    /**
     * Works whether or not the player is online, since only the case id is handed to
     * ActionHandler.
     */
    private void staffDismiss(Player staff, Case c) {
        if (!staff.hasPermission("gavelry.cases.handle")) {
            staff.sendMessage(Component.text("No permission.", NamedTextColor.RED)); return;
        }
        if (c == null) return;
        actionHandler.staffDismiss(staff, c.id());
        staff.sendMessage(Component.text("Case #" + c.id() + " dismissed.", NamedTextColor.YELLOW));
        staff.closeInventory();
    }

    /**
     * Requires gavelry.cases.reopen instead of the gavelry.cases.handle permission used by the
     * other actions.
     */
    private void staffReopen(Player staff, Case c) {
        if (!staff.hasPermission("gavelry.cases.reopen")) {
            staff.sendMessage(Component.text("No permission.", NamedTextColor.RED)); return;
        }
        if (c == null) return;
        caseManager.reopenCase(c.id());
        staff.sendMessage(Component.text("Case #" + c.id() + " reopened.", NamedTextColor.YELLOW));
        staff.closeInventory();
    }
}
