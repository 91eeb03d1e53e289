// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

public class Creeper extends Entity {
    public Creeper(Location location) {
        super(UUID.randomUUID(), location);
    }
}
