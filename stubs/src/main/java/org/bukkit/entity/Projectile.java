// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;

/** An arrow or other shot; the shooter may be any entity, or none. */
public class Projectile extends Entity {
    private final Entity shooter;

    public Projectile(Entity shooter, Location location) {
        super(UUID.randomUUID(), location);
        this.shooter = shooter;
    }

    public Entity getShooter() {
        return shooter;
    }
}
