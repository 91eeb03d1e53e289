/*
 * Tests the player /claim command's four subcommands through the Harness, reading each player's
 * chat in order with said and last. Boundary draws a particle outline that repeats on a timer.
 * Info, chunks and tier print the claim's bounds, its chunk footprint and its gear-tier caps.
 * Further checks cover a missing claim, a claim in another world, permissions, console use, usage
 * text and tab completion. Several expected values depend on the 3x3 starting claim and on tier
 * thresholds of 0, 16 and 64 chunk columns.
 */
package com.solraro.territorypvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.territorypvp.game.Claim;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.World;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 4 to 8: /claim boundary, info, chunks, tier, usage and tab completion. */
class ClaimCommandTest {

    @Test
    void boundaryPulsesTheOutlineForTheConfiguredTime(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            World world = h.server.getWorld("world");
            h.run("join Alice", "Alice /claim boundary");
            assertEquals("Showing your claim outline for 15s.", h.last("Alice"));
            // One tick runs the first pulse, which is exactly one outline's worth of particles.
            h.run("tick 1");
            // 3x3 chunks: a ring of 4 x 48 columns, and pillars from y -64 to 320 every 2 blocks
            // (193 points) at the 32 corners of the outer chunks.
            assertEquals(4 * 48 + 32 * 193, world.particleCount());
            // The 400 ticks run past the 15 s window, so the count stops at 30 pulses instead of
            // reaching 40.
            h.run("tick 400");
            assertEquals(30 * (4 * 48 + 32 * 193), world.particleCount(), "300 ticks at a 10-tick pulse");
        }
    }

    @Test
    void boundaryErrors(@TempDir Path dir) throws Exception {
        // The player stays at spawn, so they have no claim and the first error is the "no claim"
        // one.
        try (Harness h = new Harness(dir, Harness.STAY_AT_SPAWN)) {
            h.run("join Alice", "Alice /claim boundary");
            assertEquals("You don't have a claim.", h.last("Alice"));
            // A claim put straight into the store in the nether produces the other-world message
            // while the player stands in the overworld.
            h.plugin.getClaimStore().putClaim(new Claim(h.player("Alice").getUniqueId(),
                    h.server.getWorld("world_nether"), 0, 15, 0, 15, -64, 320));
            h.run("Alice /claim boundary");
            assertEquals("Your claim is in another world.", h.last("Alice"));
            // Each subcommand has its own permission node; without it the subcommand is refused
            // even though /claim itself still runs.
            h.run("perm Alice territorypvp.claim.boundary false", "Alice /claim boundary");
            assertEquals("You can't use that subcommand.", h.last("Alice"));
            h.run("claim boundary");
            assertEquals("This command can only be used by players.", h.lastConsole());
        }
    }

    @Test
    void infoTellsWhoOwnsTheSpotAndYourBounds(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob", "Alice /claim info");
            Claim a = h.claim("Alice");
            // Entries 1 to 4 follow the starting-claim notice at index 0. A 3x3 claim is 9 chunk
            // columns, which puts it on the lowest tier: caps of 24 and 8 apples and no enchant
            // cap.
            assertEquals(List.of("Standing in your claim.",
                    "Your territory: minecraft:world X " + a.minX() + "-" + a.maxX() + " Z " + a.minZ() + "-" + a.maxZ()
                            + " (y-64-320)",
                    "Combat caps (tier ≥0, 9 cols): normal gapples 24 | enchanted 8 | max ench level ∞ (vanilla)",
                    "Next stricter tier when you hold ≥ 16 chunk columns."),
                    h.said("Alice").subList(1, 5));
            // Harness.centre turns the claim's centre column at the given y into coordinates for
            // tp.
            h.run("tp Alice " + Harness.centre(h.claim("Bob"), 65), "Alice /claim info");
            assertTrue(h.said("Alice").contains("This claim belongs to Bob (UUID: " + h.player("Bob").getUniqueId() + ")"));
            // In the nether the player is outside any claim, and is also told that their own claim
            // is in the overworld.
            h.run("tp Alice 0 65 0 world_nether", "Alice /claim info");
            assertTrue(h.said("Alice").contains("No claim at your position (wilderness)."));
            assertTrue(h.said("Alice").contains(
                    "Your claim is in another world; visit minecraft:world to affect or see it."));
        }
    }

    @Test
    void chunksAndTierDescribeTheFootprint(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "Alice /claim chunks");
            Claim a = h.claim("Alice");
            // Chunk indices come from floorDiv, so a 3x3 footprint spans cx to cx + 2.
            int cx = Math.floorDiv(a.minX(), 16);
            int cz = Math.floorDiv(a.minZ(), 16);
            assertEquals(List.of("Footprint: 3×3 chunks (9 chunk columns)",
                    "World minecraft:world chunk rectangle " + cx + "," + cz + " → " + (cx + 2) + "," + (cz + 2)),
                    h.said("Alice").subList(1, 3));
            // Expanding by 16 makes a 5x5 claim of 25 columns, past the 16 threshold. The caps
            // become 12 and 4 apples with enchant level 4, and 64 is the next threshold.
            h.run("tpvp admin expand Alice 16", "Alice /claim tier");
            assertEquals(List.of("Your tier — 25 chunk columns · threshold ≥16",
                    "Golden apples 12 · Enchanted 4 · Armor/weapon enchants ≤ 4",
                    "Expand to 64 or more chunk columns for stricter caps."),
                    h.said("Alice").subList(3, 6));
        }
        // This harness runs in its own folder and adds a tiers list with only a 9-column tier, so
        // a 9-column claim has no stricter tier above it.
        try (Harness h = new Harness(dir.resolve("one-tier"),
                "    notify-player: true", "    notify-player: true\n    tiers: [{at-least-chunk-columns: 9}]")) {
            h.run("join Alice", "Alice /claim tier");
            assertEquals("You're already on the strictest tier for your footprint.", h.last("Alice"));
        }
    }

    @Test
    void usageAndTabCompletion(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // An empty subcommand and an unknown one both print the same usage line.
            h.run("join Alice", "Alice /claim", "Alice /claim nonsense");
            String usage = "Usage: /claim boundary | claim info | claim chunks | claim tier";
            assertEquals(List.of(usage, usage), h.said("Alice").subList(1, 3));
            // Completion matches the prefix regardless of case ("C" gives chunks). Once a
            // subcommand is complete, nothing more is suggested.
            assertEquals(List.of("boundary", "chunks", "info", "tier"), h.server.tabComplete(h.player("Alice"), "/claim "));
            assertEquals(List.of("chunks"), h.server.tabComplete(h.player("Alice"), "/claim C"));
            assertEquals(List.of(), h.server.tabComplete(h.player("Alice"), "/claim info x"));
        }
    }
}
