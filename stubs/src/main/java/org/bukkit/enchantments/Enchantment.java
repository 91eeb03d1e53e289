// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.enchantments;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** An enchantment, one instance per name. */
public final class Enchantment {
    private static final Map<String, Enchantment> BY_NAME = new ConcurrentHashMap<>();

    private final String name;

    private Enchantment(String name) {
        this.name = name;
    }

    public static Enchantment getByName(String name) {
        return BY_NAME.computeIfAbsent(name.toUpperCase(Locale.ROOT), Enchantment::new);
    }

    @Override
    public String toString() {
        return name.toLowerCase(Locale.ROOT);
    }
}
