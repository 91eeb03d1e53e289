/*
 * Decides whether a player can safely stand on one block column. The public check reads the floor
 * block and the two blocks above it. It then requires a solid, non-liquid, hazard-free floor, and
 * feet and head blocks that are passable, dry and hazard-free. When rejectWater is set, water and
 * water plants are rejected in every one of the three blocks, on top of the liquid checks that
 * always apply.
 */
package com.solraro.territorypvp.util;

import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.data.Waterlogged;

/**
 * Heuristics for player spawn columns: avoid standing on / in liquid, lava, and common hazards.
 */
public final class SpawnSafety {

    private SpawnSafety() {}

    /**
     * @param floorY floor block Y; feet and head use floorY+1 and floorY+2
     * @param rejectWater when true, water/kelp/etc. in the floor, feet or head rejects the spawn
     */
    public static boolean isSafeStandingColumn(World world, int bx, int floorY, int bz, boolean rejectWater) {
        int min = world.getMinHeight();
        int max = world.getMaxHeight();
        // The head block at floorY+2 must stay below the world's max height. For example, with a
        // max of 320, floorY can be at most 317, which puts the head at 319.
        if (floorY < min || floorY >= max - 2) {
            return false;
        }

        Block floor = world.getBlockAt(bx, floorY, bz);
        Block feet = world.getBlockAt(bx, floorY + 1, bz);
        Block head = world.getBlockAt(bx, floorY + 2, bz);

        if (!isAcceptableFloor(floor, rejectWater)) {
            return false;
        }
        if (!allowsBody(feet, rejectWater)) {
            return false;
        }
        if (!allowsBody(head, rejectWater)) {
            return false;
        }
        return true;
    }

    private static boolean isWaterlogged(Block block) {
        return block.getBlockData() instanceof Waterlogged wl && wl.isWaterlogged();
    }

    private static boolean isAcceptableFloor(Block floor, boolean rejectWater) {
        Material type = floor.getType();
        // Waterlogged blocks such as slabs or stairs are refused here even when rejectWater is
        // false, because they are checked separately from isLiquid.
        if (floor.isLiquid() || isWaterlogged(floor)) {
            return false;
        }
        if (rejectWater && isWaterMaterial(type)) {
            return false;
        }
        if (isHazardMaterial(type)) {
            return false;
        }
        // Air and passable floors such as grass or flowers are rejected because the player would
        // drop through them instead of standing on them.
        if (type.isAir()) {
            return false;
        }
        if (floor.isPassable()) {
            return false;
        }
        return true;
    }

    private static boolean allowsBody(Block block, boolean rejectWater) {
        if (block.isLiquid() || isWaterlogged(block)) {
            return false;
        }
        Material type = block.getType();
        if (rejectWater && isWaterMaterial(type)) {
            return false;
        }
        if (isHazardMaterial(type)) {
            return false;
        }
        // Only passable blocks leave room for the body, so air passes while any solid block in the
        // feet or head position rejects the column.
        return block.isPassable();
    }

    private static boolean isWaterMaterial(Material type) {
        return type == Material.WATER
                || type == Material.KELP
                || type == Material.KELP_PLANT
                || type == Material.SEAGRASS
                || type == Material.TALL_SEAGRASS
                || type == Material.BUBBLE_COLUMN;
    }

    private static boolean isHazardMaterial(Material type) {
        return switch (type) {
            case LAVA,
                    FIRE,
                    SOUL_FIRE,
                    MAGMA_BLOCK,
                    CACTUS,
                    SWEET_BERRY_BUSH,
                    WITHER_ROSE,
                    POWDER_SNOW,
                    CAMPFIRE,
                    SOUL_CAMPFIRE -> true;
            default -> false;
        };
    }
}
