/*
 * Drives the admin command through the test Harness. Each test starts a fresh server in a
 * temporary folder, runs console or player command lines, and checks the claim store, points and
 * the last message sent. Together the tests fix how far expand and shrink move a claim and where
 * they stop, the zero floor on points, teleporting to and inspecting claims, and the permission,
 * usage, tab-completion and argument errors.
 */
package com.solraro.territorypvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.territorypvp.game.Claim;

import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 9 to 16: /tpvp admin. */
class AdminCommandTest {

    @Test
    void expandGrowsByChunkRingsUpToTheMaximum(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Bob");
            Claim before = h.claim("Bob");
            // Expanding by 16 blocks adds one chunk ring on every side: the 3x3 starting claim
            // becomes 5x5, and its minX moves 16 blocks lower.
            h.run("tpvp admin expand Bob 16");
            assertEquals("Expanded claim for Bob.", h.lastConsole());
            assertEquals(before.minX() - 16, h.claim("Bob").minX());
            assertEquals("5x5", Harness.chunks(h.claim("Bob")));
            // A step far past the limit is clamped to the 15x15 maximum rather than refused. Only
            // a further step taken at the maximum fails.
            h.run("tpvp admin expand Bob 1000");
            assertEquals("15x15", Harness.chunks(h.claim("Bob")));
            h.run("tpvp admin expand Bob 16");
            assertEquals("Could not expand (overlap or max size).", h.lastConsole());
        }
    }

    @Test
    void shrinkStopsAtTheMinimum(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // One shrink of 16 takes the 3x3 start down to 1x1, the minimum. A second shrink
            // changes nothing and reports failure.
            h.run("join Bob", "tpvp admin shrink Bob 16");
            assertEquals("Shrunk claim for Bob.", h.lastConsole());
            assertEquals("1x1", Harness.chunks(h.claim("Bob")));
            h.run("tpvp admin shrink Bob 16");
            assertEquals("Could not shrink further (minimum size).", h.lastConsole());
        }
    }

    @Test
    void pointsCommands(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // givepoints with a negative amount can't take the balance below zero: -4 from 0 stays
            // 0, while +6 then -2 gives 4. setpoints, by contrast, rejects negative values
            // outright.
            h.run("join Bob", "tpvp admin givepoints Bob -4");
            assertEquals("Points for Bob: 0", h.lastConsole());
            h.run("tpvp admin givepoints Bob 6", "tpvp admin givepoints Bob -2");
            assertEquals("Points for Bob: 4", h.lastConsole());
            h.run("tpvp admin setpoints Bob 7");
            assertEquals("Set points for Bob to 7", h.lastConsole());
            h.run("tpvp admin setpoints Bob -1");
            assertEquals("Amount must be at least 0.", h.lastConsole());
            // Points are still readable after the player quits, so the total outlives the session.
            h.run("quit Bob", "tpvp admin points Bob");
            assertEquals("Bob: 7 points", h.lastConsole());
        }
    }

    @Test
    void chunkInfoAndTpClaim(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // tpclaim needs operator rights, so the first player is made op before teleporting to
            // the other player's claim.
            h.run("join Alice", "join Bob", "op Alice", "Alice /tpvp admin tpclaim Bob");
            Claim b = h.claim("Bob");
            Location at = h.player("Alice").getLocation();
            // On the surface (grass at y 64) of the claim's centre column.
            assertEquals(b, h.plugin.getClaimStore().claimCovering(at).orElseThrow());
            assertEquals(65.0, at.getY());
            // The expected centre is the middle of the inclusive block range, (min + max + 1) / 2,
            // allowed one block either way. A 48-block claim starting at 0 gives 24.
            assertEquals((b.minX() + b.maxX() + 1) / 2.0, at.getX(), 1.0);
            assertEquals((b.minZ() + b.maxZ() + 1) / 2.0, at.getZ(), 1.0);
            h.run("Alice /tpvp admin chunkinfo");
            // Chunk coordinates use floorDiv by 16, so negative blocks round down: block -1 lies
            // in chunk -1.
            assertEquals("Chunk " + Math.floorDiv(at.getBlockX(), 16) + ", " + Math.floorDiv(at.getBlockZ(), 16)
                    + " — claim owner Bob (" + h.player("Bob").getUniqueId() + ")", h.last("Alice"));
            h.run("tp Alice 0 65 0", "Alice /tpvp admin chunkinfo");
            assertEquals("Chunk 0, 0 in minecraft:world — wilderness (no claim column).", h.last("Alice"));
        }
    }

    @Test
    void permissionUsageTabCompletionAndArgumentErrors(@TempDir Path dir) throws Exception {
        // With STAY_AT_SPAWN the players join at spawn and get no claim, which the final "no
        // claim" check relies on.
        try (Harness h = new Harness(dir, Harness.STAY_AT_SPAWN)) {
            h.run("join Bob", "join Alice", "Bob /tpvp reload");
            assertEquals("You don't have permission.", h.last("Bob"));
            assertEquals(List.of(), h.server.tabComplete(h.player("Bob"), "/tpvp "));
            // A bare admin command prints its usage, and the last line of that usage is the
            // tpclaim form.
            h.run("tpvp admin");
            assertEquals("/tpvp admin tpclaim <player>", h.lastConsole());
            h.run("op Bob");
            // Once the player is op, completion offers the subcommands that match the typed prefix
            // and player names for commands that take one. chunkinfo takes no argument, so nothing
            // is offered after it.
            assertEquals(List.of("reload", "admin"), h.server.tabComplete(h.player("Bob"), "/tpvp "));
            assertEquals(List.of("shrink", "setpoints"), h.server.tabComplete(h.player("Bob"), "/tpvp admin s"));
            assertEquals(List.of("Alice", "Bob"), h.server.tabComplete(h.player("Bob"), "/tpvp admin points "));
            assertEquals(List.of(), h.server.tabComplete(h.player("Bob"), "/tpvp admin chunkinfo "));
            // The argument errors come in this order: unknown player, then a non-integer amount,
            // then a non-positive size. Only after all three does the check for an existing claim
            // happen.
            h.run("tpvp admin expand Carol 5");
            assertEquals("Unknown or never-joined player: Carol", h.lastConsole());
            h.run("tpvp admin expand Bob five");
            assertEquals("Expected an integer.", h.lastConsole());
            h.run("tpvp admin shrink Bob 0");
            assertEquals("blocksPerSide must be positive.", h.lastConsole());
            h.run("tpvp admin expand Bob 5");
            assertEquals("That player has no claim.", h.lastConsole());
        }
    }
}
