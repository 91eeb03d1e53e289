// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.block;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;

/** A view of one position in a world. */
public final class Block {
    private final World world;
    private final int x;
    private final int y;
    private final int z;

    public Block(World world, int x, int y, int z) {
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public World getWorld() {
        return world;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getZ() {
        return z;
    }

    public Location getLocation() {
        return new Location(world, x, y, z);
    }

    public Material getType() {
        return world.typeAt(x, y, z);
    }

    public void setType(Material type) {
        world.setTypeAt(x, y, z, type);
    }

    public boolean isLiquid() {
        Material t = getType();
        return t == Material.WATER || t == Material.LAVA;
    }

    public boolean isPassable() {
        return !getType().isSolid();
    }

    /** The stand-in world holds no waterlogged blocks. */
    public BlockData getBlockData() {
        return new BlockData() { };
    }

    @Override
    public String toString() {
        return getType() + " at " + world.getName() + " (" + x + ", " + y + ", " + z + ")";
    }
}
