// Stand-in of the Paper API (stubs/): only the members that Gavelry calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** A section over the nested maps that a YAML document parses into. */
public class MemorySection implements ConfigurationSection {
    protected Map<?, ?> map;

    protected MemorySection(Map<?, ?> map) {
        this.map = map == null ? new LinkedHashMap<>() : map;
    }

    /**
     * An empty path looks up the key "" here and so usually gives null, where Bukkit returns the
     * section itself; no default section is consulted either, as Bukkit does for a missing key.
     */
    private Object get(String path) {
        Map<?, ?> current = map;
        String[] parts = path.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            if (!(current.get(parts[i]) instanceof Map<?, ?> next)) return null;
            current = next;
        }
        return current.get(parts[parts.length - 1]);
    }

    @Override
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String key = String.valueOf(e.getKey());
            keys.add(key);
            if (deep && e.getValue() instanceof Map<?, ?> child) {
                for (String sub : new MemorySection(child).getKeys(true)) keys.add(key + "." + sub);
            }
        }
        return keys;
    }

    @Override
    public String getString(String path, String def) {
        Object v = get(path);
        return v == null || v instanceof Map || v instanceof List ? def : v.toString();
    }

    @Override
    public int getInt(String path, int def) {
        return get(path) instanceof Number n ? n.intValue() : def;
    }

    @Override
    public boolean getBoolean(String path, boolean def) {
        return get(path) instanceof Boolean b ? b : def;
    }

    @Override
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object o : list) if (o != null && !(o instanceof Map) && !(o instanceof List)) out.add(o.toString());
        }
        return out;
    }

    @Override
    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof Map<?, ?> m ? new MemorySection(m) : null;
    }
}
