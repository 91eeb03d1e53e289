/*
 * Reads the plugin's territory configuration once into an immutable record of database,
 * claim-size, spawn, world, message and kill-reward settings. Database credentials come from
 * environment variables first, with the config file as fallback, and persistence counts as
 * configured only if it is enabled and both a URL and a username are present. Claim sizes are kept
 * in chunks per side; newer chunk keys take precedence over legacy block-based keys, and the
 * initial size is clamped between the minimum and maximum. The span accessors convert those chunk
 * counts to block widths, and isWorldGame applies the world allowlist.
 */
package com.solraro.territorypvp.config;

import com.solraro.territorypvp.util.WorldMapper;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public record TerritorySettings(
        boolean persistenceConfigured,
        String jdbcUrl,
        String jdbcUsername,
        String jdbcPassword,
        int jdbcPoolSize,
        int expandBlocksPerSide,
        int shrinkBlocksPerSide,
        int minClaimChunksPerSide,
        int maxClaimChunksPerSide,
        int initialClaimChunksPerSide,
        int spawnShieldChunksPerSide,
        boolean randomBorderSpawnOnJoin,
        int verticalMinY,
        int verticalMaxY,
        Set<String> worldAllowlistKeys,
        String msgInitialClaim,
        String msgGainedTerritory,
        String msgLostTerritory,
        String msgLandClaimed,
        boolean killExpandKiller,
        boolean killShrinkVictim,
        int pointsPerKill,
        int chunkClaimCostPoints,
        boolean autoClaimOnFirstJoin
) {

    /**
     * Claims are square in chunk terms, so the X and Z spans share one chunk count; each chunk is
     * 16 blocks wide, so 2 chunks give 32 blocks.
     */
    public int minSpanX() {
        return minClaimChunksPerSide * 16;
    }

    public int minSpanZ() {
        return minClaimChunksPerSide * 16;
    }

    public int maxSpanX() {
        return maxClaimChunksPerSide * 16;
    }

    public int maxSpanZ() {
        return maxClaimChunksPerSide * 16;
    }

    public static TerritorySettings load(JavaPlugin plugin) {
        FileConfiguration c = plugin.getConfig();

        // Missing variables become empty strings, which lets firstNonBlank fall through to the
        // config value.
        String envUrl = trimOrEmpty(System.getenv("TERRITORY_PVP_JDBC_URL"));
        String envUser = trimOrEmpty(System.getenv("TERRITORY_PVP_DB_USER"));
        String envPass = trimOrEmpty(System.getenv("TERRITORY_PVP_DB_PASSWORD"));

        String jdbcUrl = firstNonBlank(envUrl, trimOrEmpty(c.getString("database.jdbc-url")));
        String jdbcUser = firstNonBlank(envUser, trimOrEmpty(c.getString("database.username")));
        String jdbcPass = firstNonBlank(envPass, trimOrEmpty(c.getString("database.password")));

        boolean wantPersistence = c.getBoolean("database.enabled", false);
        // The password may be empty; only the URL and username are required for persistence to
        // count as configured.
        boolean persistenceConfigured = wantPersistence && !jdbcUrl.isEmpty() && !jdbcUser.isEmpty();

        Set<String> worlds = new HashSet<>();
        List<String> list = c.getStringList("worlds");
        for (String w : list) {
            if (w == null || w.isBlank()) {
                continue;
            }
            // Names are trimmed and lowercased, so " World " and "world" collapse into one
            // allowlist entry.
            worlds.add(normalizeWorldKey(w));
        }

        // An explicit chunk count wins and is clamped to at least 1. Otherwise the legacy block
        // span is rounded up to whole chunks with a floor of 2, so the default of 32 gives
        // (32+15)/16 = 2.
        int minCh = c.isSet("gameplay.limits.min-chunks-per-side")
                ? Math.max(1, c.getInt("gameplay.limits.min-chunks-per-side"))
                : Math.max(2, Math.floorDiv(c.getInt("gameplay.limits.min-span-x", 32) + 15, 16));
        // The legacy maximum span defaults to 256 blocks, which rounds to (256+15)/16 = 16 chunks.
        int maxCh = c.isSet("gameplay.limits.max-chunks-per-side")
                ? Math.max(1, c.getInt("gameplay.limits.max-chunks-per-side"))
                : Math.max(1, Math.floorDiv(c.getInt("gameplay.limits.max-span-x", 256) + 15, 16));
        // This keeps the range non-empty when the configured maximum is below the minimum, so the
        // clamp below stays well-defined.
        maxCh = Math.max(maxCh, minCh);

        int initialCh;
        // Keys are tried in priority order: a direct side length, then a radius converted to an
        // odd side (radius 2 gives 5), then the legacy half-widths.
        if (c.isSet("gameplay.initial-claim.chunks-per-side")) {
            initialCh = Math.max(1, c.getInt("gameplay.initial-claim.chunks-per-side"));
        } else if (c.isSet("gameplay.initial-claim.chunk-radius")) {
            int radius = Math.max(0, c.getInt("gameplay.initial-claim.chunk-radius"));
            initialCh = 2 * radius + 1;
        } else {
            initialCh = legacyInitialChunksFromHalfWidths(c);
        }
        // The clamp runs after every source is resolved, so each of the three configuration forms
        // yields a size the footprint limits will accept.
        initialCh = Math.min(maxCh, Math.max(minCh, initialCh));

        int spawnShield = Math.max(0, c.getInt("gameplay.spawn-shield.chunks-per-side", 32));
        boolean randomSpawn = c.getBoolean("gameplay.random-border-spawn-for-new-players", true);

        return new TerritorySettings(
                persistenceConfigured,
                jdbcUrl,
                jdbcUser,
                jdbcPass,
                Math.max(1, c.getInt("database.pool-size", 4)),
                Math.max(0, c.getInt("gameplay.expand-blocks-per-side", 2)),
                Math.max(0, c.getInt("gameplay.shrink-blocks-per-side", 2)),
                minCh,
                maxCh,
                initialCh,
                spawnShield,
                randomSpawn,
                c.getInt("gameplay.initial-claim.vertical.min-y", -64),
                c.getInt("gameplay.initial-claim.vertical.max-y", 320),
                Collections.unmodifiableSet(worlds),
                c.getString("messages.initial-claim", "&aYour starting territory is set!"),
                c.getString("messages.gained-territory", "&aYou gained territory!"),
                c.getString("messages.lost-territory", "&cYou lost territory!"),
                c.getString("messages.land-claimed", "&eThis land is claimed!"),
                c.getBoolean("gameplay.kill-expand-killer", true),
                c.getBoolean("gameplay.kill-shrink-victim", true),
                Math.max(0, c.getInt("gameplay.points-per-kill", 0)),
                Math.max(0, c.getInt("gameplay.chunk-claim-cost-points", 1)),
                c.getBoolean("gameplay.auto-claim-on-first-join", true)
        );
    }

    /**
     * Derive a square claim size in chunks from legacy {@code half-width-x}/{@code half-width-z}.
     */
    private static int legacyInitialChunksFromHalfWidths(FileConfiguration c) {
        // Takes the larger half-width and keeps only whole chunks of it, so the default of 8 gives
        // radius 0 and a 1-chunk claim, while 40 gives radius 2 and a 5-chunk side.
        int hwX = Math.max(0, c.getInt("gameplay.initial-claim.half-width-x", 8));
        int hwZ = Math.max(0, c.getInt("gameplay.initial-claim.half-width-z", 8));
        int hw = Math.max(hwX, hwZ);
        int radius = Math.max(0, hw / 16);
        return 2 * radius + 1;
    }

    /**
     * An empty allowlist means every world is active for territory rules;
     * otherwise only the listed worlds participate.
     */
    public boolean isWorldGame(World world) {
        // Null is rejected even when the allowlist is empty and the world would not otherwise be
        // inspected.
        Objects.requireNonNull(world, "world");
        if (worldAllowlistKeys.isEmpty()) {
            return true;
        }
        // Allowlist entries were trimmed and lowercased when loaded, so the key produced for the
        // world has to match in that form.
        return worldAllowlistKeys.contains(WorldMapper.key(world));
    }

    private static String normalizeWorldKey(String raw) {
        return raw.trim().toLowerCase(Locale.ROOT);
    }

    private static String trimOrEmpty(String s) {
        return s == null ? "" : s.trim();
    }

    /**
     * The first value wins whenever it is non-blank, which is how environment variables override
     * config entries.
     */
    private static String firstNonBlank(String a, String b) {
        if (!trimOrEmpty(a).isEmpty()) {
            return a.trim();
        }
        return trimOrEmpty(b);
    }
}
