/*
 * Keeps the territory claims in memory, at most one per owner, and answers placement and lookup
 * questions about them. Each store or removal also updates a chunk-column index, so the claim at a
 * location is found by checking only the claims registered for that block's chunk. Placement
 * checks combine the world allowlist, per-side chunk limits, the spawn shield and an overlap scan
 * against the claims of other owners. Both maps are concurrent, but a claim's owner entry and its
 * index entries are updated in separate steps.
 */
package com.solraro.territorypvp.game;

import com.solraro.territorypvp.config.TerritorySettings;

import java.util.Collection;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;

/**
 * Both maps must stay consistent: each claim in byOwner is listed in every column its chunk range
 * spans, and in no other.
 */
public final class ClaimStore {

    /**
     * One claim per owner. The column index maps every chunk column in each claim's chunk range to
     * the claims touching it; neighbours whose edges are off the grid can share a column.
     */
    private final Map<UUID, Claim> byOwner = new ConcurrentHashMap<>();
    /** Chunk column key → claims touching it. */
    private final ConcurrentHashMap<String, Set<Claim>> chunkColumnToClaims = new ConcurrentHashMap<>();

    public Optional<Claim> getClaim(UUID ownerId) {
        return Optional.ofNullable(byOwner.get(ownerId));
    }

    /**
     * The old claim's columns are removed before the new ones are added; in the reverse order, a
     * replacement equal to the old claim would be added and then immediately removed from the
     * shared sets.
     */
    public void putClaim(Claim claim) {
        Claim prev = byOwner.put(claim.ownerId(), claim);
        if (prev != null) {
            removeClaimColumns(prev);
        }
        addClaimColumns(claim);
    }

    public void removeClaim(UUID ownerId) {
        Claim removed = byOwner.remove(ownerId);
        if (removed != null) {
            removeClaimColumns(removed);
        }
    }

    /**
     * Returns the map's live values view rather than a snapshot, so later puts and removals show
     * through it.
     */
    public Collection<Claim> allClaims() {
        return byOwner.values();
    }

    public int size() {
        return byOwner.size();
    }

    /**
     * The column lookup narrows the candidates, and the exact block bounds are then checked
     * because a claim with off-grid edges touches columns it does not fully cover. If neighbours
     * share a column, the first claim containing the block is returned.
     */
    public Optional<Claim> claimCovering(Location loc) {
        UUID worldUid = loc.getWorld().getUID();
        int cx = ChunkClaims.blockToChunk(loc.getBlockX());
        int cz = ChunkClaims.blockToChunk(loc.getBlockZ());
        int x = loc.getBlockX();
        int z = loc.getBlockZ();
        for (Claim c : chunkColumnToClaims.getOrDefault(chunkKey(worldUid, cx, cz), Set.of())) {
            if (!c.world().getUID().equals(worldUid)) {
                continue;
            }
            if (x < c.minX() || x > c.maxX() || z < c.minZ() || z > c.maxZ()) {
                continue;
            }
            return Optional.of(c);
        }
        return Optional.empty();
    }

    /**
     * A linear scan over all claims that skips the owner's own claim, so a resize is never blocked
     * by the territory it replaces.
     */
    public boolean overlapsOthers(Claim candidate, UUID ownerId) {
        for (Claim other : byOwner.values()) {
            if (other.ownerId().equals(ownerId)) {
                continue;
            }
            if (!other.world().getUID().equals(candidate.world().getUID())) {
                continue;
            }
            if (overlapsXZ(candidate, other)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Bounds are inclusive, so touching edges count as overlap: a claim ending at x 15 overlaps
     * one starting at 15, but not one starting at 16. World and Y range are not compared.
     */
    public static boolean overlapsXZ(Claim a, Claim b) {
        return a.maxX() >= b.minX()
                && a.minX() <= b.maxX()
                && a.maxZ() >= b.minZ()
                && a.minZ() <= b.maxZ();
    }

    /**
     * The world, size and spawn checks come first, so a rejected candidate never reaches the scan
     * over every stored claim.
     */
    public boolean canPlaceInitial(Claim candidate, TerritorySettings settings) {
        if (!settings.isWorldGame(candidate.world())) {
            return false;
        }
        if (violatesChunkFootprintLimits(candidate, settings)) {
            return false;
        }
        if (blockedBySpawnShield(candidate, settings)) {
            return false;
        }
        return !overlapsOthers(candidate, candidate.ownerId());
    }

    /**
     * Runs the same checks as canPlaceInitial, but against the owner id passed in rather than the
     * candidate's own.
     */
    public boolean canResizeTo(Claim candidate, UUID ownerId, TerritorySettings settings) {
        if (!settings.isWorldGame(candidate.world())) {
            return false;
        }
        if (violatesChunkFootprintLimits(candidate, settings)) {
            return false;
        }
        if (blockedBySpawnShield(candidate, settings)) {
            return false;
        }
        return !overlapsOthers(candidate, ownerId);
    }

    /**
     * A shield size of zero or less turns the check off without consulting SpawnShield.
     */
    public boolean blockedBySpawnShield(Claim candidate, TerritorySettings settings) {
        if (settings.spawnShieldChunksPerSide() <= 0) {
            return false;
        }
        return SpawnShield.overlapsClaimXZ(candidate, candidate.world(), settings.spawnShieldChunksPerSide());
    }

    public boolean outsideChunkSizeLimits(Claim candidate, TerritorySettings settings) {
        return violatesChunkFootprintLimits(candidate, settings);
    }

    /**
     * Measures each side in chunks touched, so partial chunks count in full: minX 0 and maxX 47
     * cover chunks 0 to 2, giving a width of 3, which passes with a minimum of 2 and a maximum of
     * 16.
     */
    private static boolean violatesChunkFootprintLimits(Claim candidate, TerritorySettings settings) {
        int minCx = ChunkClaims.blockToChunk(candidate.minX());
        int maxCx = ChunkClaims.blockToChunk(candidate.maxX());
        int minCz = ChunkClaims.blockToChunk(candidate.minZ());
        int maxCz = ChunkClaims.blockToChunk(candidate.maxZ());
        int w = maxCx - minCx + 1;
        int d = maxCz - minCz + 1;
        return w < settings.minClaimChunksPerSide()
                || d < settings.minClaimChunksPerSide()
                || w > settings.maxClaimChunksPerSide()
                || d > settings.maxClaimChunksPerSide();
    }

    /**
     * The world UID is part of the key, so the same chunk coordinates in different worlds index
     * separately.
     */
    private static String chunkKey(UUID worldUid, int chunkX, int chunkZ) {
        return worldUid + ":" + chunkX + ":" + chunkZ;
    }

    private void addClaimColumns(Claim c) {
        UUID w = c.world().getUID();
        int minCx = ChunkClaims.blockToChunk(c.minX());
        int maxCx = ChunkClaims.blockToChunk(c.maxX());
        int minCz = ChunkClaims.blockToChunk(c.minZ());
        int maxCz = ChunkClaims.blockToChunk(c.maxZ());
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Concurrent key sets are used so lookups can iterate a column while other threads
                // add to it.
                chunkColumnToClaims.computeIfAbsent(chunkKey(w, cx, cz), k -> ConcurrentHashMap.newKeySet()).add(c);
            }
        }
    }

    /**
     * This must walk the same chunk range that addClaimColumns used for this claim, or stale index
     * entries would remain.
     */
    private void removeClaimColumns(Claim c) {
        UUID w = c.world().getUID();
        int minCx = ChunkClaims.blockToChunk(c.minX());
        int maxCx = ChunkClaims.blockToChunk(c.maxX());
        int minCz = ChunkClaims.blockToChunk(c.minZ());
        int maxCz = ChunkClaims.blockToChunk(c.maxZ());
        for (int cx = minCx; cx <= maxCx; cx++) {
            for (int cz = minCz; cz <= maxCz; cz++) {
                // Only c leaves the column's set; other claims there stay, and an emptied column is
                // dropped.
                chunkColumnToClaims.computeIfPresent(chunkKey(w, cx, cz),
                        (k, set) -> set.remove(c) && set.isEmpty() ? null : set);
            }
        }
    }
}
