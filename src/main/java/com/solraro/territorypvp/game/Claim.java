package com.solraro.territorypvp.game;

import java.util.UUID;

import org.bukkit.World;

/**
 * One owner's territory: an inclusive block box in one world. Equality compares owner, world and
 * every bound.
 */
public record Claim(UUID ownerId, World world, int minX, int maxX, int minZ, int maxZ, int minY, int maxY) {
}
