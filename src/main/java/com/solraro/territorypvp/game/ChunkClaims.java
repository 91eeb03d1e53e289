package com.solraro.territorypvp.game;

import java.util.UUID;

import org.bukkit.World;

/**
 * Chunk-aligned claims: each side of a claim spans whole chunks (16 blocks).
 */
public final class ChunkClaims {

    private ChunkClaims() {
    }

    public static int blockToChunk(int blockCoord) {
        // floorDiv rounds toward negative infinity, so block -1 maps to chunk -1 rather than 0.
        return Math.floorDiv(blockCoord, 16);
    }

    /**
     * Full footprint for a chunk column in XZ; vertical range taken from {@code minY} / {@code maxY}.
     */
    public static Claim chunkFootprint(UUID owner, World world, int chunkX, int chunkZ, int minY, int maxY) {
        // The shift equals ×16 for negatives too, so chunk -1 covers blocks -16..-16+15 = -16..-1.
        int bx = chunkX << 4;
        int bz = chunkZ << 4;
        return new Claim(owner, world, bx, bx + 15, bz, bz + 15, minY, maxY);
    }

    /**
     * Builds a claim from an inclusive rectangle of chunk columns starting at {@code minChunkX},{@code minChunkZ}.
     */
    public static Claim claimCoveringChunkRectangle(
            UUID owner,
            World world,
            int minChunkX,
            int minChunkZ,
            int chunksWide,
            int chunksDeep,
            int minY,
            int maxY
    ) {
        // Zero or negative sizes would produce an inverted or empty box.
        if (chunksWide < 1 || chunksDeep < 1) {
            throw new IllegalArgumentException("chunksWide and chunksDeep must be at least 1");
        }
        int maxChunkX = minChunkX + chunksWide - 1;
        int maxChunkZ = minChunkZ + chunksDeep - 1;
        int minX = minChunkX << 4;
        // Chunks 0..2 cover blocks 0..47. The +15 makes the max edge inclusive.
        int maxX = (maxChunkX << 4) + 15;
        int minZ = minChunkZ << 4;
        int maxZ = (maxChunkZ << 4) + 15;
        return new Claim(owner, world, minX, maxX, minZ, maxZ, minY, maxY);
    }

    /** Odd square: center chunk and {@code radiusChunks} rings. */
    public static Claim claimCoveringChunkSquare(
            UUID owner,
            World world,
            int centerChunkX,
            int centerChunkZ,
            int radiusChunks,
            int minY,
            int maxY
    ) {
        // The side is always odd. Radius 1 gives a 3×3 square centered on the given chunk.
        int side = 2 * radiusChunks + 1;
        return claimCoveringChunkRectangle(owner, world, centerChunkX - radiusChunks, centerChunkZ - radiusChunks, side, side, minY, maxY);
    }

    /** Snaps XZ extents outward to whole-chunk blocks. */
    public static Claim snapOutwardToChunkGrid(Claim c) {
        // Min edges round down to a chunk start and max edges up to a chunk end. For example, minX
        // -5 becomes -16 and maxX 20 becomes 31.
        int minX = Math.floorDiv(c.minX(), 16) * 16;
        int minZ = Math.floorDiv(c.minZ(), 16) * 16;
        int maxX = Math.floorDiv(c.maxX(), 16) * 16 + 15;
        int maxZ = Math.floorDiv(c.maxZ(), 16) * 16 + 15;
        return new Claim(c.ownerId(), c.world(), minX, maxX, minZ, maxZ, c.minY(), c.maxY());
    }

    /**
     * Owner and world come from a only. Y extents are unioned as well.
     */
    public static Claim union(Claim a, Claim b) {
        return new Claim(
                a.ownerId(),
                a.world(),
                Math.min(a.minX(), b.minX()),
                Math.max(a.maxX(), b.maxX()),
                Math.min(a.minZ(), b.minZ()),
                Math.max(a.maxZ(), b.maxZ()),
                Math.min(a.minY(), b.minY()),
                Math.max(a.maxY(), b.maxY())
        );
    }

    /** Whether the 16×16 chunk column is fully covered by {@code claim} in XZ (same world not checked here). */
    public static boolean chunkColumnFullyInsideClaimXZ(Claim claim, int chunkX, int chunkZ) {
        int bx = chunkX << 4;
        int bz = chunkZ << 4;
        int maxBx = bx + 15;
        int maxBz = bz + 15;
        return claim.minX() <= bx && claim.maxX() >= maxBx && claim.minZ() <= bz && claim.maxZ() >= maxBz;
    }

    /**
     * Chunk columns touched by {@code candidate} that are not fully inside {@code existing}.
     * Pass {@code existing == null} when the owner has no territory yet (counts every touched column).
     */
    public static int countChunksToAcquire(Claim candidate, Claim existing) {
        // A column only partly covered by existing still counts. For example, a 3×3-chunk
        // candidate over an existing single centre chunk yields 8.
        int minCx = Math.floorDiv(candidate.minX(), 16);
        int maxCx = Math.floorDiv(candidate.maxX(), 16);
        int minCz = Math.floorDiv(candidate.minZ(), 16);
        int maxCz = Math.floorDiv(candidate.maxZ(), 16);
        int n = 0;
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                if (!chunkColumnIntersectsClaimXZ(candidate, cx, cz)) {
                    continue;
                }
                if (existing == null || !chunkColumnFullyInsideClaimXZ(existing, cx, cz)) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Any overlap of chunk column with claim XZ (touching edges counts). */
    private static boolean chunkColumnIntersectsClaimXZ(Claim c, int cx, int cz) {
        int loX = cx << 4;
        int hiX = loX + 15;
        int loZ = cz << 4;
        int hiZ = loZ + 15;
        return c.minX() <= hiX && c.maxX() >= loX && c.minZ() <= hiZ && c.maxZ() >= loZ;
    }
}
