// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.InventoryView;

public abstract class InventoryEvent extends Event {
    protected final InventoryView transaction;

    protected InventoryEvent(InventoryView view) { this.transaction = view; }

    public InventoryView getView() { return transaction; }
}
