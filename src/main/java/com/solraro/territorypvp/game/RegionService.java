/*
 * Computes new claim rectangles for growing or shrinking a claim, without writing anything to the
 * store. Expansion widens every side, trims to the maximum span, pads to the minimum span and
 * snaps to the chunk grid. It then asks ClaimStore whether the result overlaps another owner, and
 * retries with smaller steps until one fits. Shrinking moves inward one block per side at a time
 * while both spans stay at or above their minimums. Owner, world and Y bounds carry over unchanged
 * into each new Claim.
 */
package com.solraro.territorypvp.game;

import com.solraro.territorypvp.config.TerritorySettings;

/** Applies config-driven expansion/shrink to a claim while enforcing min/max spans and snapping to the chunk grid. */
public final class RegionService {

    /**
     * Only queried for overlaps with other owners' claims.
     */
    private final ClaimStore claimStore;

    public RegionService(ClaimStore claimStore) {
        this.claimStore = claimStore;
    }

    /** Uniform expand using {@link TerritorySettings#expandBlocksPerSide()}. */
    public Claim expand(Claim current, TerritorySettings settings) {
        return expandByDelta(current, settings, settings.expandBlocksPerSide());
    }

    /**
     * Expand outward by at most {@code deltaPerSide} blocks on each side.
     *
     * <p>While the chunk-aligned result would overlap another player's claim, this routine backs off by
     * <strong>1 block</strong> per side and retries down to 0.
     */
    public Claim expandByDelta(Claim current, TerritorySettings settings, int deltaPerSide) {
        if (deltaPerSide <= 0) {
            // A non-positive delta still returns the snapped claim, so callers always get a
            // grid-snapped result.
            return ChunkClaims.snapOutwardToChunkGrid(current);
        }
        // Counts down; e.g. delta 3 tries steps 3, 2, 1 and then 0. Step 0 still clamps and snaps
        // the current claim, so it can fail too.
        for (int step = deltaPerSide; step >= 0; step--) {
            Claim candidate = uniformExpand(current, step);
            // The maximum clamp runs before the minimum padding, so the padding decides the final
            // size when the two conflict.
            candidate = clampMaxSpan(candidate, settings);
            candidate = clampMinSpan(candidate, settings);
            Claim aligned = ChunkClaims.snapOutwardToChunkGrid(candidate);
            // The snapped claim is what gets returned, so that is the shape checked for overlap
            // and, since snapping can widen it past the clamp, for the maximum span.
            if (!claimStore.overlapsOthers(aligned, current.ownerId()) && !exceedsMaxSpan(aligned, settings)) {
                return aligned;
            }
        }
        // Reached only when every step, including 0, failed. The snapped current claim is returned
        // without the overlap or span checks.
        return ChunkClaims.snapOutwardToChunkGrid(current);
    }

    /** Uniform shrink using {@link TerritorySettings#shrinkBlocksPerSide()}. */
    public Claim shrink(Claim current, TerritorySettings settings) {
        return shrinkByDelta(current, settings, settings.shrinkBlocksPerSide());
    }

    /** Shrink inward by at most {@code deltaPerSide} blocks, stopping at minimum spans. */
    public Claim shrinkByDelta(Claim current, TerritorySettings settings, int deltaPerSide) {
        if (deltaPerSide <= 0) {
            return ChunkClaims.snapOutwardToChunkGrid(current);
        }
        Claim result = current;
        for (int i = 0; i < deltaPerSide; i++) {
            // Moving one block per pass stops the loop at the last shape that meets both minimums;
            // e.g. span 20, minimum 16 and delta 5 go 20 to 18 to 16, and then 14 breaks the loop,
            // so the result has span 16.
            Claim next = uniformShrink(result, 1);
            int sx = span(next.minX(), next.maxX());
            int sz = span(next.minZ(), next.maxZ());
            if (sx < settings.minSpanX() || sz < settings.minSpanZ()) {
                break;
            }
            result = next;
        }
        return ChunkClaims.snapOutwardToChunkGrid(result);
    }

    private static Claim uniformExpand(Claim c, int step) {
        return new Claim(
                c.ownerId(),
                c.world(),
                c.minX() - step,
                c.maxX() + step,
                c.minZ() - step,
                c.maxZ() + step,
                c.minY(),
                c.maxY());
    }

    private static Claim uniformShrink(Claim c, int step) {
        return new Claim(
                c.ownerId(),
                c.world(),
                c.minX() + step,
                c.maxX() - step,
                c.minZ() + step,
                c.maxZ() - step,
                c.minY(),
                c.maxY());
    }

    /**
     * Excess span is split between both ends, with the odd block taken from the max side; e.g.
     * span 103 with maximum 100 gives a trim of 3, so minX rises by 1 and maxX falls by 2. X is
     * handled first, then Z.
     */
    private static Claim clampMaxSpan(Claim c, TerritorySettings s) {
        Claim out = c;
        int sx = span(out.minX(), out.maxX());
        int sz = span(out.minZ(), out.maxZ());
        if (sx > s.maxSpanX()) {
            int trim = sx - s.maxSpanX();
            int left = trim / 2;
            int right = trim - left;
            out = new Claim(out.ownerId(), out.world(),
                    out.minX() + left, out.maxX() - right, out.minZ(), out.maxZ(), out.minY(), out.maxY());
        }
        sx = span(out.minX(), out.maxX());
        sz = span(out.minZ(), out.maxZ());
        if (sz > s.maxSpanZ()) {
            int trim = sz - s.maxSpanZ();
            int north = trim / 2;
            int south = trim - north;
            out = new Claim(out.ownerId(), out.world(),
                    out.minX(), out.maxX(), out.minZ() + north, out.maxZ() - south, out.minY(), out.maxY());
        }
        return out;
    }

    /**
     * Missing span is split between both ends, with the odd block added on the max side; e.g. span
     * 13 with minimum 16 gives a pad of 3, so minX falls by 1 and maxX rises by 2.
     */
    private static Claim clampMinSpan(Claim c, TerritorySettings s) {
        Claim out = c;
        int sx = span(out.minX(), out.maxX());
        int sz = span(out.minZ(), out.maxZ());
        if (sx < s.minSpanX()) {
            int pad = s.minSpanX() - sx;
            int left = pad / 2;
            int right = pad - left;
            out = new Claim(out.ownerId(), out.world(),
                    out.minX() - left, out.maxX() + right, out.minZ(), out.maxZ(), out.minY(), out.maxY());
        }
        sx = span(out.minX(), out.maxX());
        sz = span(out.minZ(), out.maxZ());
        if (sz < s.minSpanZ()) {
            int pad = s.minSpanZ() - sz;
            int north = pad / 2;
            int south = pad - north;
            out = new Claim(out.ownerId(), out.world(),
                    out.minX(), out.maxX(), out.minZ() - north, out.maxZ() + south, out.minY(), out.maxY());
        }
        return out;
    }

    private static boolean exceedsMaxSpan(Claim c, TerritorySettings s) {
        return span(c.minX(), c.maxX()) > s.maxSpanX() || span(c.minZ(), c.maxZ()) > s.maxSpanZ();
    }

    /**
     * Spans count blocks inclusively, so min 0 and max 15 give 16.
     */
    private static int span(int min, int max) {
        return max - min + 1;
    }
}
