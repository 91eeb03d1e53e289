/*
 * Database-shaped copy of a Claim in which the World object is replaced by a string key from
 * WorldMapper. This lets JdbcClaimRepository bind and read it directly, and toClaim turns it back
 * into a Claim.
 */
package com.solraro.territorypvp.persistence;

import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.util.WorldMapper;

import java.util.UUID;

import org.bukkit.World;

public record StoredClaim(
        UUID ownerId,
        String worldKey,
        int minX,
        int maxX,
        int minZ,
        int maxZ,
        int minY,
        int maxY) {

    public static StoredClaim fromClaim(Claim claim) {
        return new StoredClaim(
                claim.ownerId(),
                WorldMapper.key(claim.world()),
                claim.minX(),
                claim.maxX(),
                claim.minZ(),
                claim.maxZ(),
                claim.minY(),
                claim.maxY());
    }

    /**
     * The caller must resolve worldKey to a World itself; this method ignores the key and uses
     * whatever world it is given.
     */
    public Claim toClaim(World world) {
        return new Claim(ownerId, world, minX, maxX, minZ, maxZ, minY, maxY);
    }
}
