// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.configuration.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;
import org.yaml.snakeyaml.Yaml;

/** A YAML file read with SnakeYAML, over the bundled defaults. */
public final class FileConfiguration extends ConfigurationSection {

    public FileConfiguration(Map<?, ?> values, ConfigurationSection defaults) {
        super(values, defaults);
    }

    /** Stand-in: parses YAML; null or empty input gives an empty map. */
    public static Map<?, ?> parse(InputStream in) throws IOException {
        if (in == null) {
            return Map.of();
        }
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            Object root = new Yaml().load(r);
            return root instanceof Map<?, ?> m ? m : Map.of();
        }
    }
}
