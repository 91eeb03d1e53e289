// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Nested YAML maps read by dotted paths. A getter with an explicit default returns that default
 * when the path is absent; one without falls back to the defaults section.
 */
public class ConfigurationSection {
    /**
     * Values come from parsed YAML maps, and dotted paths walk nested maps. Lookups fall through
     * to the defaults chain only in the getters that take no default argument.
     */
    private final Map<?, ?> values;
    private final ConfigurationSection defaults;

    public ConfigurationSection(Map<?, ?> values, ConfigurationSection defaults) {
        this.values = values == null ? Map.of() : values;
        this.defaults = defaults;
    }

    private Object own(String path) {
        Object cur = values;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map<?, ?> m)) {
                return null;
            }
            cur = m.get(part);
        }
        return cur;
    }

    private Object withDefaults(String path) {
        Object v = own(path);
        return v != null || defaults == null ? v : defaults.withDefaults(path);
    }

    public boolean isSet(String path) {
        return own(path) != null;
    }

    public String getString(String path) {
        Object v = withDefaults(path);
        return v == null ? null : v.toString();
    }

    public String getString(String path, String def) {
        Object v = own(path);
        return v == null ? def : v.toString();
    }

    public int getInt(String path) {
        return withDefaults(path) instanceof Number n ? n.intValue() : 0;
    }

    public int getInt(String path, int def) {
        return own(path) instanceof Number n ? n.intValue() : def;
    }

    public long getLong(String path, long def) {
        return own(path) instanceof Number n ? n.longValue() : def;
    }

    public boolean getBoolean(String path, boolean def) {
        return own(path) instanceof Boolean b ? b : def;
    }

    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        if (withDefaults(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o != null) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        if (withDefaults(path) instanceof List<?> list) {
            for (Object o : list) {
                if (o instanceof Map<?, ?> m) {
                    out.add(m);
                }
            }
        }
        return out;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        Object v = own(path);
        ConfigurationSection def = defaults == null ? null : defaults.getConfigurationSection(path);
        if (v instanceof Map<?, ?> m) {
            return new ConfigurationSection(m, def);
        }
        // A path whose own value is set but is not a map yields the defaults' section here, where
        // Bukkit returns null.
        return def;
    }
}
