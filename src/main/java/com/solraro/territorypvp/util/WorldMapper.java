/*
 * Converts a world to a lowercased namespaced-key string and back again.
 */
package com.solraro.territorypvp.util;

import java.util.Locale;
import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;

/**
 * Maps Bukkit worlds to string keys and resolves them back.
 */
public final class WorldMapper {

    private WorldMapper() {
    }

    public static String key(World world) {
        return world.getKey().toString().toLowerCase(Locale.ROOT);
    }

    public static Optional<World> resolve(Server server, String storedKey) {
        if (storedKey == null || storedKey.isBlank()) {
            return Optional.empty();
        }
        // The stored key is trimmed before parsing. Null, blank or unparseable keys, and keys with
        // no matching world on the server, all give an empty result.
        NamespacedKey nk = NamespacedKey.fromString(storedKey.trim());
        if (nk == null) {
            return Optional.empty();
        }
        return Optional.ofNullable(server.getWorld(nk));
    }
}
