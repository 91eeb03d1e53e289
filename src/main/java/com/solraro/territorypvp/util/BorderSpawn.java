package com.solraro.territorypvp.util;

import com.solraro.territorypvp.game.ChunkClaims;

import java.util.concurrent.ThreadLocalRandom;
import java.util.logging.Logger;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.WorldBorder;
import org.bukkit.entity.Player;

/**
 * Random teleport inside the current world border.
 */
public final class BorderSpawn {

    private BorderSpawn() {}

    /**
     * @param requireSafeSurface when true, rejects columns that fail {@link SpawnSafety#isSafeStandingColumn}
     * @param rejectWater when true (and surface safety is on), water plants and bubble columns are also rejected
     */
    public static boolean tryTeleport(
            Player player, World world, Logger log, int maxAttempts, boolean requireSafeSurface, boolean rejectWater) {
        WorldBorder border = world.getWorldBorder();
        Location center = border.getCenter();
        double diameter = border.getSize();
        // Keeps spawns 3 blocks inside the border edge, with a floor of 4 that never passes the
        // border itself. Example: border size 1000 gives half 497, size 12 gives 4 and size 6 gives 3.
        double half = Math.min(diameter / 2.0, Math.max(4.0, diameter / 2.0 - 3.0));

        ThreadLocalRandom r = ThreadLocalRandom.current();
        // At least one attempt runs, even when maxAttempts is zero or negative.
        int tries = Math.max(1, maxAttempts);

        for (int attempt = 0; attempt < tries; attempt++) {
            // Each axis gets a uniform offset in [-half, half), so samples fill a square around
            // the centre.
            double ox = (r.nextDouble() * 2.0 - 1.0) * half;
            double oz = (r.nextDouble() * 2.0 - 1.0) * half;
            // Floor rather than a cast, so negative coordinates map to the block that contains
            // them.
            int bx = (int) Math.floor(center.getX() + ox);
            int bz = (int) Math.floor(center.getZ() + oz);

            int cx = ChunkClaims.blockToChunk(bx);
            int cz = ChunkClaims.blockToChunk(bz);
            // Loads the chunk before reading heights so the surface lookup sees real terrain.
            if (!world.isChunkLoaded(cx, cz)) {
                world.loadChunk(cx, cz);
            }

            int y = world.getHighestBlockYAt(bx, bz);
            // A column with no block above the minimum height has nothing to stand on.
            if (y <= world.getMinHeight()) {
                continue;
            }
            if (requireSafeSurface && !SpawnSafety.isSafeStandingColumn(world, bx, y, bz, rejectWater)) {
                continue;
            }

            // Places the player at the block centre, one above the surface, keeping their current
            // facing.
            Location dest =
                    new Location(
                            world,
                            bx + 0.5,
                            y + 1.0,
                            bz + 0.5,
                            player.getLocation().getYaw(),
                            player.getLocation().getPitch());
            player.teleport(dest);
            return true;
        }

        if (log != null) {
            log.warning("Could not find a random border spawn for " + player.getName() + " in " + world.getName());
        }
        return false;
    }
}
