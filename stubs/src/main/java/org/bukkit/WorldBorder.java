// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit;

/** Square border around a centre; {@code size} is the full side length in blocks. */
public final class WorldBorder {
    private final Location center;
    private final double size;

    public WorldBorder(Location center, double size) {
        this.center = center;
        this.size = size;
    }

    public Location getCenter() {
        return center;
    }

    public double getSize() {
        return size;
    }
}
