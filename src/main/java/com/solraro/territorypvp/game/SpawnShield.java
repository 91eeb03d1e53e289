package com.solraro.territorypvp.game;

import org.bukkit.Location;
import org.bukkit.World;

/** Spawn protection zone in chunks centered on {@link org.bukkit.World#getSpawnLocation()}. */
public final class SpawnShield {

    private SpawnShield() {}

    /** Returns true if any part of the claim's chunk columns overlaps the shield span. */
    public static boolean overlapsClaimXZ(Claim claim, World world, int shieldChunksPerSide) {
        if (shieldChunksPerSide <= 0) {
            return false;
        }
        if (!claim.world().equals(world)) {
            return false;
        }
        Location spawn = world.getSpawnLocation();
        int scx = ChunkClaims.blockToChunk(spawn.getBlockX());
        int scz = ChunkClaims.blockToChunk(spawn.getBlockZ());
        // The shield covers shieldChunksPerSide chunks per axis around the spawn chunk, biased
        // negative. For example, 4 around spawn chunk 0 covers chunks -2 to 1, and 3 covers -1 to 1.
        int half = shieldChunksPerSide / 2;
        int shieldMinCx = scx - half;
        int shieldMaxCx = shieldMinCx + shieldChunksPerSide - 1;
        int shieldMinCz = scz - half;
        int shieldMaxCz = shieldMinCz + shieldChunksPerSide - 1;

        int cMinCx = ChunkClaims.blockToChunk(claim.minX());
        int cMaxCx = ChunkClaims.blockToChunk(claim.maxX());
        int cMinCz = ChunkClaims.blockToChunk(claim.minZ());
        int cMaxCz = ChunkClaims.blockToChunk(claim.maxZ());

        // Inclusive interval overlap on both axes. Y is ignored, so touching any column counts.
        return cMaxCx >= shieldMinCx && cMinCx <= shieldMaxCx && cMaxCz >= shieldMinCz && cMinCz <= shieldMaxCz;
    }
}
