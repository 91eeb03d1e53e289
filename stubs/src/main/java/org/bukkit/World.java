// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.block.Block;

/**
 * A flat world: bedrock at the bottom, stone, dirt, and grass at y 64. Changed blocks are kept in
 * a map; particles are counted.
 */
public final class World {
    public static final int SURFACE_Y = 64;

    private final String name;
    private final UUID uid;
    private final NamespacedKey key;
    private final WorldBorder border;
    private final Map<String, Material> changed = new HashMap<>();
    private final Set<String> loadedChunks = new HashSet<>();
    private long particles;

    public World(String name, double borderSize) {
        this.name = name;
        this.uid = UUID.nameUUIDFromBytes(("world:" + name).getBytes(StandardCharsets.UTF_8));
        this.key = NamespacedKey.minecraft(name);
        this.border = new WorldBorder(new Location(this, 0, 0, 0), borderSize);
    }

    public String getName() {
        return name;
    }

    public UUID getUID() {
        return uid;
    }

    public NamespacedKey getKey() {
        return key;
    }

    public Location getSpawnLocation() {
        return new Location(this, 0.5, SURFACE_Y + 1, 0.5);
    }

    public WorldBorder getWorldBorder() {
        return border;
    }

    public int getMinHeight() {
        return -64;
    }

    public int getMaxHeight() {
        return 320;
    }

    /** Y of the highest non-air block in the column, or the minimum height when there is none. */
    public synchronized int getHighestBlockYAt(int x, int z) {
        for (int y = getMaxHeight() - 1; y > getMinHeight(); y--) {
            if (!typeAt(x, y, z).isAir()) {
                return y;
            }
        }
        return getMinHeight();
    }

    public Block getBlockAt(int x, int y, int z) {
        return new Block(this, x, y, z);
    }

    public synchronized boolean isChunkLoaded(int chunkX, int chunkZ) {
        return loadedChunks.contains(chunkX + ":" + chunkZ);
    }

    public synchronized void loadChunk(int chunkX, int chunkZ) {
        loadedChunks.add(chunkX + ":" + chunkZ);
    }

    public synchronized void spawnParticle(Particle particle, Location location, int count,
                                           double offsetX, double offsetY, double offsetZ, double extra) {
        particles += count;
    }

    /** Stand-in: particles spawned in this world so far. */
    public synchronized long particleCount() {
        return particles;
    }

    /** Stand-in: the block type at a position. */
    public synchronized Material typeAt(int x, int y, int z) {
        Material m = changed.get(x + ":" + y + ":" + z);
        if (m != null) {
            return m;
        }
        if (y < getMinHeight() || y > SURFACE_Y) {
            return Material.AIR;
        }
        if (y == getMinHeight()) {
            return Material.BEDROCK;
        }
        return y == SURFACE_Y ? Material.GRASS_BLOCK : y >= SURFACE_Y - 3 ? Material.DIRT : Material.STONE;
    }

    /** Stand-in: sets the block type at a position. */
    public synchronized void setTypeAt(int x, int y, int z, Material type) {
        changed.put(x + ":" + y + ":" + z, type);
    }

    @Override
    public String toString() {
        return name;
    }
}
