// Stand-in of the Paper server (stubs/): an online player, whose messages, sounds, kicks and
// inventory views are printed as "@Name: ...".
package stub.server;

import java.util.UUID;

import net.kyori.adventure.text.Component;

import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

final class StubPlayer implements Player {
    private final StubServer server;
    private final String name;
    private final UUID id;
    private final boolean playedBefore;
    private final StubInventory own = new StubInventory(36, Component.text("Inventory"));
    private StubInventory.View view;
    private ItemStack cursor;

    StubPlayer(StubServer server, String name, UUID id, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.id = id;
        this.playedBefore = playedBefore;
    }

    @Override public String getName() { return name; }
    @Override public UUID getUniqueId() { return id; }
    @Override public boolean hasPlayedBefore() { return playedBefore; }
    @Override public World getWorld() { return server.world(); }
    @Override public void sendMessage(String message) { server.tell(name, message); }
    @Override public void sendMessage(Component message) { server.tell(name, StubServer.plain(message)); }
    @Override public boolean hasPermission(String node) { return server.hasPermission(name, node); }
    @Override public boolean isPermissionSet(String node) { return server.isPermissionSet(name, node); }

    @Override public void playSound(Entity entity, Sound sound, float volume, float pitch) {
        server.tell(name, "(sound " + sound + ", volume " + volume + ", pitch " + pitch + ")");
    }

    @Override public void kick(Component message) {
        server.tell(name, "[kicked] " + StubServer.plain(message));
        server.remove(this, "was kicked");
    }

    void leave(String how) { server.remove(this, how); }

    /** Opening a view while another is open first closes the old one (reason OPEN_NEW). */
    @Override public InventoryView openInventory(Inventory inventory) {
        // No open event is fired here, unlike Paper, which fires InventoryOpenEvent and lets a
        // handler cancel the opening.
        closeView(InventoryCloseEvent.Reason.OPEN_NEW);
        view = new StubInventory.View((StubInventory) inventory, own, this);
        StubInventory top = view.getTopInventory();
        server.tell(name, "[opened] " + StubServer.plain(view.title()) + " (" + top.getSize() + " slots)");
        for (int i = 0; i < top.getSize(); i++) {
            if (top.getItem(i) != null) server.tell(name, "  [" + i + "] " + StubInventory.describe(top.getItem(i)));
        }
        return view;
    }

    @Override public void closeInventory() { closeView(InventoryCloseEvent.Reason.PLUGIN); }

    void closeView(InventoryCloseEvent.Reason reason) {
        if (view == null) return;
        StubInventory.View old = view;
        view = null;
        server.callEvent(new InventoryCloseEvent(old, reason));
        if (reason != InventoryCloseEvent.Reason.OPEN_NEW) server.tell(name, "[closed] " + StubServer.plain(old.title()));
    }

    /** A click on a raw slot; when no handler cancels it, the item there is picked up. */
    void click(int slot) {
        StubInventory.View v = requireView();
        InventoryClickEvent event = server.callEvent(new InventoryClickEvent(v, slot));
        if (event.isCancelled() || view != v || event.getClickedInventory() == null) return;
        ItemStack item = event.getClickedInventory().getItem(event.getSlot());
        // An empty slot ends the click, so an item held on the cursor is not put down there, as a
        // click on an empty slot does in the game.
        if (item == null) return;
        event.getClickedInventory().setItem(event.getSlot(), cursor);
        cursor = item;
        server.tell(name, "[took] " + StubInventory.describe(item) + " from slot " + slot);
    }

    /** A drag over one raw slot; when not cancelled, the item on the cursor (if any) lands there. */
    void drag(int slot) {
        StubInventory.View v = requireView();
        // The event carries no slots or items here, whereas Paper's drag event lists the raw slots
        // and new items, so a handler here cannot tell where the drag goes.
        InventoryDragEvent event = server.callEvent(new InventoryDragEvent(v));
        if (event.isCancelled() || view != v) return;
        server.tell(name, "[dragged] over slot " + slot);
        if (cursor == null) return;
        int top = v.getTopInventory().getSize();
        (slot < top ? v.getTopInventory() : own).setItem(slot < top ? slot : slot - top, cursor);
        cursor = null;
    }

    private StubInventory.View requireView() {
        if (view == null) throw new IllegalStateException(name + " has no inventory open");
        return view;
    }
}
