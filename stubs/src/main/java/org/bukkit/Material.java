// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit;

/** Blocks and items the plugin and the stand-in world use; {@code solid} blocks have collision. */
public enum Material {
    AIR(false), STONE(true), DIRT(true), GRASS_BLOCK(true), COARSE_DIRT(true), PODZOL(true),
    ROOTED_DIRT(true), FARMLAND(true), BEDROCK(true), SAND(true), COBBLESTONE(true), OAK_PLANKS(true),
    TNT(true), SHORT_GRASS(false), WATER(false), LAVA(false), KELP(false), KELP_PLANT(false),
    SEAGRASS(false), TALL_SEAGRASS(false), BUBBLE_COLUMN(false), FIRE(false), SOUL_FIRE(false),
    MAGMA_BLOCK(true), CACTUS(true), SWEET_BERRY_BUSH(false), WITHER_ROSE(false), POWDER_SNOW(false),
    CAMPFIRE(true), SOUL_CAMPFIRE(true),
    GOLDEN_HOE(false), IRON_HOE(false), GOLDEN_APPLE(false), ENCHANTED_GOLDEN_APPLE(false),
    ENDER_PEARL(false), CHORUS_FRUIT(false),
    IRON_SWORD(false), DIAMOND_SWORD(false), NETHERITE_SWORD(false), DIAMOND_AXE(false),
    BOW(false), CROSSBOW(false), TRIDENT(false), MACE(false), SHIELD(false), ELYTRA(false),
    DIAMOND_HELMET(false), DIAMOND_CHESTPLATE(false), DIAMOND_LEGGINGS(false), DIAMOND_BOOTS(false),
    IRON_HELMET(false), IRON_CHESTPLATE(false), IRON_LEGGINGS(false), IRON_BOOTS(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }
}
