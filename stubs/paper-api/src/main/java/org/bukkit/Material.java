// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit;

public enum Material {
    ARROW, BARRIER, BOOK, PAPER, PLAYER_HEAD, TNT,
    GRAY_STAINED_GLASS_PANE, BLACK_STAINED_GLASS_PANE,
    GRAY_WOOL, LIME_WOOL, ORANGE_WOOL, RED_WOOL, YELLOW_WOOL,
    RED_CONCRETE
}
