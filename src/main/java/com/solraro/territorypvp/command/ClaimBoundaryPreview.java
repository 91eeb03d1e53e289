/*
 * Shows a player a temporary particle outline of a claim. A repeating task per player draws a ring
 * at the player's eye height along the claim edge, optionally with vertical pillars at the corners
 * of the edge chunks. Tasks are tracked in a static concurrent map keyed by player UUID, and show
 * cancels any earlier preview first, so each player has at most one. The task ends itself when
 * time runs out, the player goes offline or changes world. All settings are read once, when show
 * is called.
 */
package com.solraro.territorypvp.command;

import com.solraro.territorypvp.TerritoryPvpPlugin;
import com.solraro.territorypvp.game.ChunkClaims;
import com.solraro.territorypvp.game.Claim;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

/**
 * Draws a particle boundary around a claim outline for a configurable number of seconds
 * ({@code gameplay.boundary-preview.*} config), optionally with pillars at the chunk corners.
 */
public final class ClaimBoundaryPreview {

    private static final Map<UUID, BukkitTask> ACTIVE = new ConcurrentHashMap<>();

    private ClaimBoundaryPreview() {
    }

    public static void show(TerritoryPvpPlugin plugin, Player player, Claim claim) {
        cancel(player.getUniqueId());

        // Seconds are turned into ticks with a floor of 20: the default 15 gives 300 ticks, and 0
        // or a negative value gives 20.
        int durationTicks = Math.max(20,
                plugin.getConfig().getInt("gameplay.boundary-preview.duration-seconds", 15) * 20);
        long pulsePeriod = Math.max(1L, plugin.getConfig().getLong("gameplay.boundary-preview.pulse-period-ticks", 10L));
        int stepBlocksConfig = Math.max(1, plugin.getConfig().getInt("gameplay.boundary-preview.step-blocks", 1));
        boolean exactPerimeter = plugin.getConfig().getBoolean("gameplay.boundary-preview.exact-perimeter", true);
        boolean cornerPillars = plugin.getConfig().getBoolean("gameplay.boundary-preview.corner-pillars", true);
        int pillarStep = Math.max(1, plugin.getConfig().getInt("gameplay.boundary-preview.pillar-step-blocks", 2));
        Particle particle = parseParticle(plugin.getConfig().getString("gameplay.boundary-preview.particle", "END_ROD"));

        World world = claim.world();
        int minX = claim.minX();
        int maxX = claim.maxX();
        int minZ = claim.minZ();
        int maxZ = claim.maxZ();
        int minY = claim.minY();
        int maxY = claim.maxY();

        int dx = maxX - minX + 1;
        int dz = maxZ - minZ + 1;
        // Perimeter in blocks: a 32 by 48 claim gives dx=32, dz=48, perimeter 160.
        long perimeter = 2L * (dx + dz);
        int ringStep;
        // Only with exact-perimeter off and a perimeter over 600 does the step grow, to keep about
        // 300 points per ring: a perimeter of 1000 gives ceil(3.33)=4, unless the configured step
        // is larger.
        if (exactPerimeter) {
            ringStep = stepBlocksConfig;
        } else if (perimeter > 600) {
            ringStep = Math.max(stepBlocksConfig, (int) Math.ceil(perimeter / 300.0));
        } else {
            ringStep = stepBlocksConfig;
        }

        BukkitTask task = new BukkitRunnable() {
            // Counted down by the pulse period: with 300 ticks and period 10, the first 30 runs
            // draw and the 31st sees 0 and cancels.
            int remaining = durationTicks;

            @Override
            public void run() {
                // A world change ends the preview rather than pausing it; worlds are compared by
                // UID.
                if (!player.isOnline() || !player.getWorld().getUID().equals(world.getUID())) {
                    ClaimBoundaryPreview.cancel(player.getUniqueId());
                    return;
                }
                if (remaining <= 0) {
                    ClaimBoundaryPreview.cancel(player.getUniqueId());
                    return;
                }

                // The ring follows the player's current eye height on every pulse.
                double eyeY = player.getEyeLocation().getY();
                pulseHorizontalRing(world, eyeY, minX, maxX, minZ, maxZ, ringStep, particle);
                if (cornerPillars) {
                    pulseOuterChunkCornerPillars(world, minX, maxX, minZ, maxZ, minY, maxY, pillarStep, particle);
                }

                remaining -= (int) pulsePeriod;
            }
        }.runTaskTimer(plugin, 0L, pulsePeriod);

        ACTIVE.put(player.getUniqueId(), task);
    }

    /**
     * Removes the map entry before cancelling; unknown players are a no-op. The task itself calls
     * this to stop.
     */
    public static void cancel(UUID playerId) {
        BukkitTask t = ACTIVE.remove(playerId);
        if (t != null) {
            t.cancel();
        }
    }

    public static void cancelAll() {
        for (BukkitTask t : ACTIVE.values()) {
            if (t != null) {
                t.cancel();
            }
        }
        ACTIVE.clear();
    }

    /**
     * Traces the four edges at block centres (+0.5). When a span is not a multiple of the step, a
     * forward loop stops short of the far corner, e.g. minX 0, maxX 31, step 4 reaches x=28. The
     * reverse loops start exactly at the max corner.
     */
    private static void pulseHorizontalRing(World world, double y, int minX, int maxX, int minZ, int maxZ, int step,
                                            Particle particle) {
        for (int x = minX; x <= maxX; x += step) {
            spawn(world, x + 0.5, y, minZ + 0.5, particle);
        }
        for (int z = minZ; z <= maxZ; z += step) {
            spawn(world, maxX + 0.5, y, z + 0.5, particle);
        }
        for (int x = maxX; x >= minX; x -= step) {
            spawn(world, x + 0.5, y, maxZ + 0.5, particle);
        }
        for (int z = maxZ; z >= minZ; z -= step) {
            spawn(world, minX + 0.5, y, z + 0.5, particle);
        }
    }

    /**
     * Vertical stacks at the corners of every chunk on the edge of the claim, each corner drawn once.
     */
    private static void pulseOuterChunkCornerPillars(World world, int minX, int maxX, int minZ, int maxZ, int minY,
                                                     int maxY, int stepY, Particle particle) {
        // Ordering the two Y values lets a claim with swapped minY and maxY still draw pillars.
        int lo = Math.min(minY, maxY);
        int hi = Math.max(minY, maxY);
        int minCx = ChunkClaims.blockToChunk(minX);
        int maxCx = ChunkClaims.blockToChunk(maxX);
        int minCz = ChunkClaims.blockToChunk(minZ);
        int maxCz = ChunkClaims.blockToChunk(maxZ);
        HashSet<Long> corners = new HashSet<>();
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                if (!isPerimeterChunk(cx, cz, minCx, maxCx, minCz, maxCz)) {
                    continue;
                }
                // Shifting by 4 gives the chunk's lowest block coordinate, negatives included:
                // cx=-1 gives -16. The +15 corners are that chunk's highest block.
                int bx = cx << 4;
                int bz = cz << 4;
                addCornerPillar(world, corners, bx, bz, lo, hi, stepY, particle);
                addCornerPillar(world, corners, bx + 15, bz, lo, hi, stepY, particle);
                addCornerPillar(world, corners, bx + 15, bz + 15, lo, hi, stepY, particle);
                addCornerPillar(world, corners, bx, bz + 15, lo, hi, stepY, particle);
            }
        }
    }

    private static boolean isPerimeterChunk(int cx, int cz, int minCx, int maxCx, int minCz, int maxCz) {
        // With 3 by 3 chunks only the centre one is skipped; claims two chunks wide or narrower
        // use every chunk.
        return cx == minCx || cx == maxCx || cz == minCz || cz == maxCz;
    }

    private static void addCornerPillar(World world, HashSet<Long> dedupe, int bx, int bz, int loY, int hiY, int stepY,
                                        Particle particle) {
        long key = packCorner(bx, bz);
        if (!dedupe.add(key)) {
            return;
        }
        // One particle per step from lo to hi inclusive: lo -64, hi 319, step 2 gives 192
        // particles per pillar.
        for (int y = loY; y <= hiY; y += stepY) {
            spawn(world, bx + 0.5, y + 0.5, bz + 0.5, particle);
        }
    }

    private static long packCorner(int bx, int bz) {
        // x fills the high 32 bits; the mask stops a negative z from sign-extending over them.
        return ((long) bx << 32) ^ (bz & 0xFFFF_FFFFL);
    }

    private static void spawn(World world, double x, double y, double z, Particle particle) {
        Location loc = new Location(world, x, y, z);
        // A count of 1 with zero offsets and speed places one still particle at the exact point;
        // World.spawnParticle sends it to players in range, not only the previewing player.
        world.spawnParticle(particle, loc, 1, 0, 0, 0, 0);
    }

    /**
     * Names match case-insensitively after trimming; blank or unknown names fall back to END_ROD.
     */
    private static Particle parseParticle(String raw) {
        if (raw == null || raw.isBlank()) {
            return Particle.END_ROD;
        }
        try {
            return Particle.valueOf(raw.trim().toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            return Particle.END_ROD;
        }
    }
}
