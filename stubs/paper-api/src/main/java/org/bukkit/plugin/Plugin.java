// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.plugin;

import java.util.logging.Logger;

public interface Plugin {
    String getName();
    boolean isEnabled();
    Logger getLogger();
}
