// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.configuration.file;

import java.util.Map;

import org.bukkit.configuration.MemorySection;

public abstract class FileConfiguration extends MemorySection {
    protected FileConfiguration(Map<?, ?> map) { super(map); }
}
