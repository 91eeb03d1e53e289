// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit;

import java.util.regex.Pattern;

/** A {@code namespace:key} id; fromString gives null for a malformed one. */
public record NamespacedKey(String namespace, String key) {
    private static final Pattern NAMESPACE = Pattern.compile("[a-z0-9._-]+");
    private static final Pattern KEY = Pattern.compile("[a-z0-9/._-]+");

    public static NamespacedKey minecraft(String key) {
        return new NamespacedKey("minecraft", key);
    }

    /** {@code key} alone or {@code :key} takes the minecraft namespace. */
    public static NamespacedKey fromString(String raw) {
        String[] parts = raw.split(":", -1);
        if (parts.length > 2) {
            return null;
        }
        String ns = parts.length == 2 && !parts[0].isEmpty() ? parts[0] : "minecraft";
        String key = parts[parts.length - 1];
        if (!NAMESPACE.matcher(ns).matches() || !KEY.matcher(key).matches()) {
            return null;
        }
        return new NamespacedKey(ns, key);
    }

    @Override
    public String toString() {
        return namespace + ":" + key;
    }
}
