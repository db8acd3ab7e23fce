// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit;

public interface World {
    String getName();
}
