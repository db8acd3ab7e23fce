// Stand-in of the Paper server (stubs/): a chest inventory and the view a player has of it.
package stub.server;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

final class StubInventory implements Inventory {
    private final ItemStack[] items;
    private final Component title;

    StubInventory(int size, Component title) {
        this.items = new ItemStack[size];
        this.title = title;
    }

    @Override public int getSize() { return items.length; }
    @Override public ItemStack getItem(int index) { return items[index]; }
    /**
     * Keeps the given stack itself; Paper stores a copy, so later edits to the stack show in this
     * slot here but not on Paper.
     */
    @Override public void setItem(int index, ItemStack item) { items[index] = item; }

    /** Material, name and lore lines, as a player would read them. */
    static String describe(ItemStack item) {
        ItemMeta meta = item.getItemMeta();
        StringBuilder sb = new StringBuilder(item.getType().name());
        if (meta.displayName() != null) sb.append(" \"").append(StubServer.plain(meta.displayName())).append('"');
        List<Component> lore = meta.lore();
        if (lore != null) for (Component line : lore) sb.append(" | ").append(StubServer.plain(line));
        return sb.toString();
    }

    record View(StubInventory getTopInventory, Inventory getBottomInventory, HumanEntity getPlayer)
            implements InventoryView {
        @Override public Component title() { return getTopInventory.title; }
    }
}
