// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.InventoryView;

public class InventoryCloseEvent extends InventoryEvent {
    private final Reason reason;

    public InventoryCloseEvent(InventoryView view, Reason reason) {
        super(view);
        this.reason = reason;
    }

    public final HumanEntity getPlayer() { return transaction.getPlayer(); }
    public Reason getReason() { return reason; }

    /** Why a view closed; OPEN_NEW when another inventory replaces it. */
    public enum Reason { UNKNOWN, PLAYER, PLUGIN, DISCONNECT, OPEN_NEW }
}
