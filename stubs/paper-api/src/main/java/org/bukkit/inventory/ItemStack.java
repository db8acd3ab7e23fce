// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.inventory;

import java.util.List;

import net.kyori.adventure.text.Component;

import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/** An item of one material; its meta is handed out and taken back as copies, as on Paper. */
public class ItemStack {
    private final Material type;
    private Meta meta = new Meta();

    public ItemStack(Material type) { this.type = type; }

    public Material getType() { return type; }
    public ItemMeta getItemMeta() { return new Meta(meta); }
    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = new Meta((Meta) itemMeta);
        return true;
    }

    private static final class Meta implements SkullMeta {
        private Component name;
        private List<Component> lore;

        Meta() {}
        Meta(Meta from) {
            name = from.name;
            lore = from.lore;
        }

        @Override public Component displayName() { return name; }
        @Override public void displayName(Component name) { this.name = name; }
        @Override public List<Component> lore() { return lore; }
        @Override public void lore(List<? extends Component> lore) { this.lore = lore == null ? null : List.copyOf(lore); }
        /** The stand-in draws no skins, so the owner is not kept. */
        @Override public boolean setOwningPlayer(OfflinePlayer owner) { return true; }
    }
}
