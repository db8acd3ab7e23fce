// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.configuration;

import java.util.List;
import java.util.Set;

/** Values addressed by dot-separated paths, such as "case-system.retention-days". */
public interface ConfigurationSection {
    Set<String> getKeys(boolean deep);
    String getString(String path, String def);
    int getInt(String path, int def);
    boolean getBoolean(String path, boolean def);
    List<String> getStringList(String path);
    ConfigurationSection getConfigurationSection(String path);
}
