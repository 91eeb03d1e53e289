/*
 * Tests the building blocks one at a time: settings and gear-limit parsing, region grow and
 * shrink, chunk-grid arithmetic, the claim index, combat tags, points, spawn safety, kill credit
 * and world-key lookup. When a world, players or a plugin config file is needed, a Harness server
 * provides them; otherwise the classes are built directly. The chunk tests pass a null world.
 */
package com.solraro.territorypvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.territorypvp.config.TerritoryGearLimits;
import com.solraro.territorypvp.config.TerritorySettings;
import com.solraro.territorypvp.game.ChunkClaims;
import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.game.ClaimStore;
import com.solraro.territorypvp.game.CombatTagTracker;
import com.solraro.territorypvp.game.PlayerPointsRegistry;
import com.solraro.territorypvp.game.RegionService;
import com.solraro.territorypvp.util.KillResolver;
import com.solraro.territorypvp.util.SpawnSafety;
import com.solraro.territorypvp.util.WorldMapper;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on. */
class RulesTest {
    private static final UUID ALICE = UUID.randomUUID();
    private static final UUID BOB = UUID.randomUUID();

    @TempDir
    Path dir;

    /**
     * Spans the full height -64..320, so claim equality rests on the x and z bounds alone.
     */
    private static Claim box(UUID owner, World w, int minX, int maxX, int minZ, int maxZ) {
        return new Claim(owner, w, minX, maxX, minZ, maxZ, -64, 320);
    }

    /**
     * Replaces config.yml with only the given YAML, without merging it into the shipped file, then
     * reloads it and parses a fresh TerritorySettings.
     */
    private static TerritorySettings settings(Harness h, String yaml) throws Exception {
        Files.writeString(h.plugin.getDataFolder().toPath().resolve("config.yml"), yaml);
        h.plugin.reloadConfig();
        return TerritorySettings.load(h.plugin);
    }

    @Test
    void settingsPrecedenceClampingAndPersistence() throws Exception {
        try (Harness h = new Harness(dir)) {
            // All three keys are set and chunks-per-side wins. The next line shows chunk-radius
            // beating the half-width, with radius 2 giving 2·2+1 = 5 chunks.
            TerritorySettings s = settings(h, "gameplay: {initial-claim: {chunks-per-side: 4, chunk-radius: 1, half-width-x: 80}}");
            assertEquals(4, s.initialClaimChunksPerSide());
            assertEquals(5, settings(h, "gameplay: {initial-claim: {chunk-radius: 2, half-width-x: 80}}").initialClaimChunksPerSide());
            assertEquals(5, settings(h, "gameplay: {initial-claim: {half-width-x: 8, half-width-z: 40}}").initialClaimChunksPerSide());
            s = settings(h, "gameplay: {limits: {min-span-x: 40, max-span-x: 100}}");
            assertEquals(3, s.minClaimChunksPerSide());
            assertEquals(7, s.maxClaimChunksPerSide());
            assertEquals(3, s.initialClaimChunksPerSide(), "the legacy single chunk is raised to the minimum");
            // A minimum above the maximum lifts the maximum to 5, and the initial 9 is then
            // clamped down to it.
            s = settings(h, "gameplay: {limits: {min-chunks-per-side: 5, max-chunks-per-side: 3}, initial-claim: {chunks-per-side: 9}}");
            assertEquals(5, s.maxClaimChunksPerSide());
            assertEquals(5, s.initialClaimChunksPerSide());
            // Persistence needs enabled true plus a non-blank URL and username. A lone space
            // counts as blank, and no password key is required.
            String db = "database: {enabled: %s, jdbc-url: '%s', username: '%s'}";
            assertTrue(settings(h, db.formatted(true, "jdbc:x", "u")).persistenceConfigured());
            assertFalse(settings(h, db.formatted(true, "jdbc:x", " ")).persistenceConfigured());
            assertFalse(settings(h, db.formatted(true, "", "u")).persistenceConfigured());
            assertFalse(settings(h, db.formatted(false, "jdbc:x", "u")).persistenceConfigured());
        }
    }

    @Test
    void gearLimitTiers() throws Exception {
        // The tiers are out of order and carry a quoted number, a negative count and a non-number,
        // to show how each is read.
        String yaml = """
                gameplay:
                  territory-gear-limits:
                    enabled: true
                    tiers:
                      - {at-least-chunk-columns: 10, max-golden-apples: "5", armor-weapon-enchant-max-level: 2}
                      - {at-least-chunk-columns: 100, max-golden-apples: -3}
                      - {at-least-chunk-columns: 2, max-golden-apples: x}
                """;
        // Parsed straight from text, without a Harness or data folder.
        TerritoryGearLimits lim = TerritoryGearLimits.load(new FileConfiguration(
                FileConfiguration.parse(new ByteArrayInputStream(yaml.getBytes(StandardCharsets.UTF_8))), null));
        assertTrue(lim.enabled());
        assertTrue(lim.notifyPlayer());
        // Below the lowest threshold the tier at 2 still applies, and its unreadable x leaves the
        // apple cap at 64.
        assertEquals(new TerritoryGearLimits.GearTier(2, 64, 16, -1), lim.tierFor(-5), "below every threshold");
        // 99 is under 100, so the tier at 10 is picked. The quoted 5 is read as a number, and the
        // field the tier never sets stays 16.
        assertEquals(new TerritoryGearLimits.GearTier(10, 5, 16, 2), lim.tierFor(99));
        assertEquals(0, lim.tierFor(100).maxGoldenApples());
        // The next stricter threshold after 2 is 10, the next one in sorted order; past the
        // highest threshold there is none.
        assertEquals(Optional.of(10), lim.nextStricterThreshold(2));
        assertEquals(Optional.empty(), lim.nextStricterThreshold(100));
        assertFalse(TerritoryGearLimits.load(new FileConfiguration(null, null)).enabled());
    }

    @Test
    void regionServiceBacksOffClampsAndStopsAtTheMinimum() throws Exception {
        try (Harness h = new Harness(dir)) {
            World w = h.server.getWorld("world");
            TerritorySettings s = h.plugin.getTerritorySettings();
            ClaimStore store = new ClaimStore();
            RegionService regions = new RegionService(store);
            // This claim holds chunk x 48..63, z 0..15. Growing 0..40 by 10 gives -10..50, which
            // snaps to -16..63 and runs into it. Growing by 7 gives -7..47, which snaps to
            // -16..47.
            store.putClaim(box(BOB, w, 48, 63, 0, 15));
            // Ten blocks would snap into Bob's chunk; seven stay west of it.
            assertEquals(box(ALICE, w, -16, 47, -16, 47), regions.expandByDelta(box(ALICE, w, 0, 40, 0, 40), s, 10));
            // At 47 even a two-block step snaps into the occupied chunk, so the claim comes back
            // unchanged.
            assertEquals(box(ALICE, w, 0, 47, 0, 47), regions.expandByDelta(box(ALICE, w, 0, 47, 0, 47), s, 2));
            // A 5000-block step is capped: under the shipped limits the width ends at 15 chunks,
            // or 240 blocks.
            Claim huge = regions.expandByDelta(box(ALICE, w, -1008, -961, 0, 47), s, 5000);
            assertEquals(15 * 16, huge.maxX() - huge.minX() + 1);
            // A zero step still snaps outward: block -1000 falls in chunk -63, blocks -1008..-993,
            // and z 5 falls in chunk 0.
            assertEquals(box(ALICE, w, -1008, -993, 0, 15), regions.expandByDelta(box(ALICE, w, -1000, -1000, 5, 5), s, 0));
            // Five chunks a side, 0..79, shrink toward the middle chunk 32..47 and stop there
            // however large the step.
            assertEquals(box(ALICE, w, 32, 47, 32, 47), regions.shrinkByDelta(box(ALICE, w, 0, 79, 0, 79), s, 1000));
            // With an even maximum a chunk ring can't fit: 15 chunks stay 15, never 17.
            TerritorySettings max16 = settings(h, "gameplay: {limits: {max-chunks-per-side: 16}}");
            Claim fifteen = box(ALICE, w, 1600, 1839, 0, 239);
            assertEquals(fifteen, regions.expandByDelta(fifteen, max16, 2));
        }
    }

    @Test
    void chunkGridOnNegativeCoordinatesAndChunksToAcquire() {
        // This is floor division: block -1 sits in chunk -1 and block -17 in chunk -2, where
        // truncating toward zero would give 0 and -1.
        assertEquals(-1, ChunkClaims.blockToChunk(-1));
        assertEquals(-2, ChunkClaims.blockToChunk(-17));
        assertEquals(box(ALICE, null, -16, -1, -32, -17), ChunkClaims.chunkFootprint(ALICE, null, -1, -2, -64, 320));
        // Radius 1 around chunk (-1, -2) spans chunks -2..0 in x and -3..-1 in z, hence blocks
        // -32..15 and -48..-1.
        assertEquals(box(ALICE, null, -32, 15, -48, -1), ChunkClaims.claimCoveringChunkSquare(ALICE, null, -1, -2, 1, -64, 320));
        // x -5..20 touches chunks -1..1 and z -17..-2 touches chunks -2..-1, so the bounds grow
        // out to those chunks' edges.
        assertEquals(box(ALICE, null, -16, 31, -32, -1), ChunkClaims.snapOutwardToChunkGrid(box(ALICE, null, -5, 20, -17, -2)));
        Claim candidate = box(ALICE, null, -16, 31, -16, 31);
        // The candidate covers chunks -1..1 on each axis, nine in all; owning chunk (0,0) whole
        // drops the count to eight.
        assertEquals(9, ChunkClaims.countChunksToAcquire(candidate, null));
        assertEquals(8, ChunkClaims.countChunksToAcquire(candidate, box(ALICE, null, 0, 15, 0, 15)));
        // Blocks 0..14 miss the last column of chunk 0, so that chunk still counts.
        assertEquals(9, ChunkClaims.countChunksToAcquire(candidate, box(ALICE, null, 0, 14, 0, 15)), "a part column counts");
    }

    @Test
    void claimStoreIndexFollowsMovedAndShrunkClaims() throws Exception {
        try (Harness h = new Harness(dir)) {
            World w = h.server.getWorld("world");
            ClaimStore store = new ClaimStore();
            store.putClaim(box(ALICE, w, 0, 47, 0, 47));
            // The same owner again, so this replaces the first claim, which now ends at block 20
            // inside chunk 1.
            store.putClaim(box(ALICE, w, 0, 20, 0, 15));
            assertTrue(store.claimCovering(new Location(w, 18, 64, 3)).isPresent());
            // Block 25 is in chunk 1, which the claim touches, yet the lookup also checks the
            // claim's own bounds.
            assertTrue(store.claimCovering(new Location(w, 25, 64, 3)).isEmpty(), "outside the bounds of an edge chunk");
            // This claim starts at 24, so chunk 1 is shared by two owners and the bounds decide
            // each x.
            store.putClaim(box(BOB, w, 24, 40, 0, 15));
            assertEquals(ALICE, store.claimCovering(new Location(w, 18, 64, 3)).orElseThrow().ownerId(), "a shared column");
            assertEquals(BOB, store.claimCovering(new Location(w, 25, 64, 3)).orElseThrow().ownerId());
            assertTrue(store.claimCovering(new Location(w, 40, 64, 40)).isEmpty());
            assertTrue(store.claimCovering(new Location(h.server.getWorld("world_nether"), 3, 64, 3)).isEmpty());
            // Both owners move away; the lookups below show the old chunk entries are dropped
            // rather than left pointing at stale claims.
            store.putClaim(box(BOB, w, 32, 47, 32, 47));
            store.putClaim(box(ALICE, w, 160, 175, 0, 15));
            assertTrue(store.claimCovering(new Location(w, 3, 64, 3)).isEmpty());
            assertEquals(BOB, store.claimCovering(new Location(w, 40, 64, 40)).orElseThrow().ownerId());
            assertEquals(ALICE, store.claimCovering(new Location(w, 170, 64, 3)).orElseThrow().ownerId());
        }
    }

    @Test
    void combatTagsExpireAndPairAnew() throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join A", "join B", "join C");
            Player a = h.player("A");
            Player b = h.player("B");
            Player c = h.player("C");
            CombatTagTracker tags = new CombatTagTracker();
            // Pairing the second player with a third clears the first player's tag, as the next
            // two assertions show.
            tags.tagPlayers(60_000, a, b);
            tags.tagPlayers(60_000, c, b);
            assertFalse(tags.isTagged(a.getUniqueId()));
            assertEquals(c.getUniqueId(), tags.getOpponent(b.getUniqueId()));
            // A zero duration expires at once. The spin waits at least 2 ms of wall clock, so the
            // expiry time is surely past.
            tags.tagPlayers(0, a, b);
            long until = System.currentTimeMillis() + 2;
            while (System.currentTimeMillis() < until) {
                Thread.onSpinWait();
            }
            assertFalse(tags.isTagged(a.getUniqueId()));
            assertEquals(null, tags.getOpponent(b.getUniqueId()), "expiry clears the opponent too");
            assertFalse(tags.isTagged(c.getUniqueId()));
        }
    }

    @Test
    void pointsSpendOnlyWhatIsThere() {
        PlayerPointsRegistry points = new PlayerPointsRegistry();
        // Spending 0 from a player with no balance succeeds; spending 1 fails and changes nothing.
        assertTrue(points.trySpend(ALICE, 0));
        assertFalse(points.trySpend(ALICE, 1));
        points.set(ALICE, 5);
        assertFalse(points.trySpend(ALICE, 6));
        assertEquals(5, points.get(ALICE));
        assertTrue(points.trySpend(ALICE, 5));
        assertEquals(0, points.get(ALICE));
        // addAndGet floors the balance at 0 instead of keeping a debt, so the later +2 gives 2,
        // not -1.
        assertEquals(0, points.addAndGet(BOB, -3));
        assertEquals(2, points.addAndGet(BOB, 2));
    }

    @Test
    void spawnSafetyFloorAndBodyRules() throws Exception {
        try (Harness h = new Harness(dir)) {
            World w = h.server.getWorld("world");
            // Here the block at y 64 serves as the floor, y 65 as the feet and y 66 as the head,
            // as the edits below show.
            assertTrue(SpawnSafety.isSafeStandingColumn(w, 0, 64, 0, true));
            assertFalse(SpawnSafety.isSafeStandingColumn(w, 0, 317, 0, true), "the head must fit below the top");
            assertFalse(SpawnSafety.isSafeStandingColumn(w, 0, 70, 0, true), "air floor");
            w.setTypeAt(1, 64, 0, Material.MAGMA_BLOCK);
            assertFalse(SpawnSafety.isSafeStandingColumn(w, 1, 64, 0, false));
            w.setTypeAt(2, 64, 0, Material.SHORT_GRASS);
            assertFalse(SpawnSafety.isSafeStandingColumn(w, 2, 64, 0, false), "passable floor");
            // Kelp at the feet passes when the last argument is false and fails when it is true.
            w.setTypeAt(3, 65, 0, Material.KELP);
            assertTrue(SpawnSafety.isSafeStandingColumn(w, 3, 64, 0, false));
            assertFalse(SpawnSafety.isSafeStandingColumn(w, 3, 64, 0, true));
            w.setTypeAt(4, 66, 0, Material.WATER);
            assertFalse(SpawnSafety.isSafeStandingColumn(w, 4, 64, 0, false), "liquid at head height");
            w.setTypeAt(5, 65, 0, Material.STONE);
            assertFalse(SpawnSafety.isSafeStandingColumn(w, 5, 64, 0, false), "solid at the feet");
        }
    }

    @Test
    void killResolverCreditsOnlyPlayersAndTheirProjectiles() throws Exception {
        try (Harness h = new Harness(dir, Harness.STAY_AT_SPAWN)) {
            h.run("join Alice", "join Bob");
            Player alice = h.player("Alice");
            Player bob = h.player("Bob");
            Location at = bob.getLocation();
            // damagingPlayer credits a projectile's shooter only when that shooter is a player; a
            // creeper or no shooter gives empty.
            assertEquals(Optional.of(alice), KillResolver.damagingPlayer(new Projectile(alice, at)));
            assertEquals(Optional.empty(), KillResolver.damagingPlayer(new Projectile(new Creeper(at), at)));
            assertEquals(Optional.empty(), KillResolver.damagingPlayer(new Projectile(null, at)));
            // killerPlayer follows the latest damage. After the creeper's projectile it finds no
            // player; after the direct hit it returns the attacker.
            bob.damage(5, new Projectile(new Creeper(at), at));
            assertEquals(Optional.empty(), KillResolver.killerPlayer(bob));
            bob.damage(5, alice);
            assertEquals(Optional.of(alice), KillResolver.killerPlayer(bob));
        }
    }

    @Test
    void worldMapperRejectsMalformedKeys() throws Exception {
        try (Harness h = new Harness(dir)) {
            World w = h.server.getWorld("world");
            // Surrounding spaces are trimmed, and a bare world name works as well as the
            // namespaced key.
            assertEquals(Optional.of(w), WorldMapper.resolve(h.server, " minecraft:world "));
            assertEquals(Optional.of(w), WorldMapper.resolve(h.server, "world"));
            // Rejected inputs: null, empty or blank text, upper case, an extra colon, an empty
            // name after the colon, and a world the server lacks.
            for (String bad : new String[] {null, "", "  ", "Minecraft:World", "a:b:c", "minecraft:", "minecraft:moon"}) {
                assertEquals(Optional.empty(), WorldMapper.resolve(h.server, bad), bad);
            }
        }
    }
}
