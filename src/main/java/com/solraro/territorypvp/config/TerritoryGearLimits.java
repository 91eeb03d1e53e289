/*
 * Enforces territory-size-based caps on golden apples, enchanted golden apples and armor or weapon
 * enchant levels. Loading reads the tier list from config and sorts it by threshold, largest
 * first. A caller measures a claim with chunkColumnsForClaim, passes the count to tierFor to get
 * the caps that apply, and can use nextStricterThreshold to find the next count at which a
 * different tier starts. The isArmor and isWeaponLike checks sort materials into the item groups a
 * caller may cap.
 */
package com.solraro.territorypvp.config;

import com.solraro.territorypvp.game.ChunkClaims;
import com.solraro.territorypvp.game.Claim;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/**
 * Territory size caps enchant levels and some consumables.
 * Tiers are chosen by total chunk columns covered by the owner's claim (X/Z footprint).
 */
public final class TerritoryGearLimits {

    /**
     * When false the limits are inert, but the tiers are still loaded and answered by tierFor.
     */
    private final boolean enabled;
    private final boolean notifyPlayer;
    /** Sorted largest {@code atLeastChunkColumns} first. */
    private final List<GearTier> tiers;

    /**
     * The list is copied as given and not sorted here, so tierFor depends on callers passing tiers
     * in descending threshold order; load sorts parsed rows, and the default tiers already
     * descend.
     */
    public TerritoryGearLimits(boolean enabled, boolean notifyPlayer, List<GearTier> tiers) {
        this.enabled = enabled;
        this.notifyPlayer = notifyPlayer;
        this.tiers = List.copyOf(tiers);
    }

    public boolean enabled() {
        return enabled;
    }

    public boolean notifyPlayer() {
        return notifyPlayer;
    }

    /**
     * Returns the first tier whose threshold the count reaches, which in descending order is the
     * largest threshold met. With the default tiers, a count of 70 fails 256 and matches 64,
     * giving caps of 8 golden apples, 2 enchanted and enchant level 3. Negative counts are treated
     * as 0.
     */
    public GearTier tierFor(int chunkColumnCount) {
        int n = Math.max(0, chunkColumnCount);
        for (GearTier t : tiers) {
            if (n >= t.atLeastChunkColumns()) {
                return t;
            }
        }
        // Reached only when the count is below every threshold, for example when no tier starts at
        // 0; the smallest-threshold tier is then used, and an empty list means no caps at all.
        return tiers.isEmpty() ? GearTier.unbounded() : tiers.get(tiers.size() - 1);
    }

    /**
     * Finds the smallest threshold strictly above the count, without relying on sort order. With
     * the defaults, a count of 20 sees 256 and 64 above it and returns 64; a count of 300 has
     * nothing higher and returns empty.
     */
    public Optional<Integer> nextStricterThreshold(int chunkColumnCount) {
        int n = Math.max(0, chunkColumnCount);
        int best = Integer.MAX_VALUE;
        for (GearTier t : tiers) {
            int th = t.atLeastChunkColumns();
            if (th > n && th < best) {
                best = th;
            }
        }
        return best == Integer.MAX_VALUE ? Optional.empty() : Optional.of(best);
    }

    /**
     * A missing section yields a disabled instance with a single uncapped tier; an empty or absent
     * tiers list keeps the configured flags but uses the default tiers.
     */
    public static TerritoryGearLimits load(FileConfiguration c) {
        ConfigurationSection root = c.getConfigurationSection("gameplay.territory-gear-limits");
        if (root == null) {
            return disabled();
        }
        boolean on = root.getBoolean("enabled", false);
        boolean notifyPlayer = root.getBoolean("notify-player", true);
        List<Map<?, ?>> raw = root.getMapList("tiers");
        if (raw.isEmpty()) {
            return new TerritoryGearLimits(on, notifyPlayer, defaultTiers());
        }
        List<GearTier> parsed = new ArrayList<>();
        for (Map<?, ?> row : raw) {
            // Each missing or unparsable field falls back to its default, so a row with only a
            // threshold still gets caps of 64 and 16 apples and no enchant cap.
            int atLeast = intFrom(row.get("at-least-chunk-columns"), 0);
            int gapples = intFrom(row.get("max-golden-apples"), 64);
            int egapples = intFrom(row.get("max-enchanted-golden-apples"), 16);
            int encap = intFrom(row.get("armor-weapon-enchant-max-level"), -1);
            parsed.add(new GearTier(atLeast, gapples, egapples, encap));
        }
        // Sorting here establishes the largest-first order that tierFor's first-match scan depends
        // on.
        parsed.sort(Comparator.comparingInt(GearTier::atLeastChunkColumns).reversed());
        return new TerritoryGearLimits(on, notifyPlayer, parsed);
    }

    private static TerritoryGearLimits disabled() {
        return new TerritoryGearLimits(false, false, List.of(GearTier.unbounded()));
    }

    private static List<GearTier> defaultTiers() {
        return List.of(
                new GearTier(256, 4, 1, 2),
                new GearTier(64, 8, 2, 3),
                new GearTier(16, 12, 4, 4),
                new GearTier(0, 24, 8, -1));
    }

    /**
     * Numbers are narrowed with intValue, so a decimal such as 2.9 becomes 2; numeric strings are
     * trimmed and parsed, and blank, malformed or other values return the fallback.
     */
    private static int intFrom(Object o, int fallback) {
        if (o instanceof Number n) {
            return n.intValue();
        }
        if (o instanceof String s && !s.isBlank()) {
            try {
                return Integer.parseInt(s.trim());
            } catch (NumberFormatException ignored) {
                return fallback;
            }
        }
        return fallback;
    }

    /**
     * @param enchantMaxLevel a negative value means no enchant level cap
     */
    public record GearTier(
            int atLeastChunkColumns,
            int maxGoldenApples,
            int maxEnchantedGoldenApples,
            int enchantMaxLevel) {

        /**
         * Only the apple counts are clamped to zero or more; the threshold and enchant level keep
         * their values, so a negative enchant level still means uncapped.
         */
        public GearTier {
            maxGoldenApples = Math.max(0, maxGoldenApples);
            maxEnchantedGoldenApples = Math.max(0, maxEnchantedGoldenApples);
        }

        static GearTier unbounded() {
            return new GearTier(0, Integer.MAX_VALUE, Integer.MAX_VALUE, -1);
        }

        public boolean unlimitedEnchants() {
            return enchantMaxLevel < 0;
        }
    }

    /** Chunk columns in the claim's horizontal rectangle (product of inclusive chunk ranges). */
    public static int chunkColumnsForClaim(Claim claim) {
        // Partly covered chunks count as whole: minX -5 and maxX 20 span chunks -1 to 1, giving 3,
        // and Z 0 to 15 gives 1, so the result is 3.
        Objects.requireNonNull(claim, "claim");
        int minCx = ChunkClaims.blockToChunk(claim.minX());
        int maxCx = ChunkClaims.blockToChunk(claim.maxX());
        int minCz = ChunkClaims.blockToChunk(claim.minZ());
        int maxCz = ChunkClaims.blockToChunk(claim.maxZ());
        return (maxCx - minCx + 1) * (maxCz - minCz + 1);
    }

    public static boolean isArmor(Material material) {
        // Matches by enum name suffix, so any helmet, chestplate, leggings or boots material
        // counts regardless of what it is made of.
        String n = material.name().toUpperCase(Locale.ROOT);
        return n.endsWith("_HELMET")
                || n.endsWith("_CHESTPLATE")
                || n.endsWith("_LEGGINGS")
                || n.endsWith("_BOOTS")
                || material.name().equalsIgnoreCase("ELYTRA");
    }

    public static boolean isWeaponLike(Material material) {
        // Swords and axes match by name suffix, and the remaining ranged and defensive items are
        // named one by one.
        String n = material.name().toUpperCase(Locale.ROOT);
        return n.endsWith("_SWORD")
                || n.endsWith("_AXE")
                || material == Material.TRIDENT
                || material == Material.BOW
                || material == Material.CROSSBOW
                || material == Material.MACE
                || material == Material.SHIELD;
    }
}
