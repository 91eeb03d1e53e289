// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** Lit TNT; the source is whoever lit it, or null. */
public class TNTPrimed extends Entity {
    private final Entity source;

    public TNTPrimed(Entity source, Location location) {
        super(UUID.randomUUID(), location);
        this.source = source;
    }

    public Entity getSource() {
        return source;
    }
}
