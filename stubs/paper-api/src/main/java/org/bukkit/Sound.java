// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit;

public enum Sound {
    BLOCK_ANVIL_LAND,
    ENTITY_VILLAGER_NO
}
