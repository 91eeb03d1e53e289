/*
 * Plays whole game situations through the Harness and checks each one against claims, points,
 * world blocks and chat. The situations are joins, kills, arrow shots, block edits, golden-hoe
 * clicks, movement, explosions, fire, pearls, combat tags and gear sweeps. Some tests start a
 * second Harness in a subfolder with config lines swapped, to reach spawn protection, a limited
 * world list or disabled gear limits. The expected numbers come from the settings these tests run
 * under: a 3x3 starting claim, one chunk ring per kill, 5 points per kill, and caps of 24 and 8
 * apples on the lowest tier.
 */
package com.solraro.territorypvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.game.CombatTagTracker;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 17 to 28: what players do in the world. */
class GameplayTest {

    /**
     * Returns the last line the test server printed to its own log, which is where explosion and
     * fire results are reported.
     */
    private static String last(Harness h) {
        List<String> p = h.server.printed();
        return p.get(p.size() - 1);
    }

    @Test
    void firstJoinSpawnsAtRandomWithAStartingClaimAndAReturnIsLeftAlone(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice");
            Location at = h.player("Alice").getLocation();
            Claim c = h.claim("Alice");
            assertEquals("Your starting territory is set!", h.last("Alice"));
            assertEquals("3x3", Harness.chunks(c));
            assertEquals(c, h.plugin.getClaimStore().claimCovering(at).orElseThrow());
            // minX + 24 is the middle of a 48-block 3x3 claim, so being within 8 blocks of it
            // means the player stands in the centre chunk.
            assertEquals(c.minX() + 24, at.getBlockX(), 8, "centred on the player's chunk");
            assertEquals(65.0, at.getY(), "on the surface");
            // At least one horizontal coordinate beyond 256 puts the spawn outside the 256-block
            // square around the origin.
            assertTrue(Math.abs(at.getX()) > 256 || Math.abs(at.getZ()) > 256, "outside the spawn shield");
            // Rejoining is not a first join, so the location, the claim and the single chat line
            // all stay as they were.
            h.run("quit Alice", "join Alice");
            assertEquals(at, h.player("Alice").getLocation());
            assertEquals(c, h.claim("Alice"));
            assertEquals(1, h.said("Alice").size());
        }
    }

    @Test
    void killGrowsTheKillerShrinksTheVictimAndPaysPoints(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // After one kill the killer goes from 3x3 to 5x5, the victim from 3x3 to 1x1, and the
            // killer earns 5 points.
            h.run("join Alice", "join Bob", "kill Alice Bob");
            assertEquals("5x5", Harness.chunks(h.claim("Alice")));
            assertEquals("1x1", Harness.chunks(h.claim("Bob")));
            assertEquals(5, h.points("Alice"));
            assertTrue(h.said("Alice").contains("You gained territory!"));
            assertEquals("You lost territory!", h.last("Bob"));
            // An arrow kill credits the shooter; the victim's 1x1 claim can't shrink further.
            h.run("shoot Alice Bob 20");
            // The second kill still grows the killer to 7x7 and pays another 5 points. The
            // victim's claim is unchanged, so no second loss message is sent.
            assertEquals("7x7", Harness.chunks(h.claim("Alice")));
            assertEquals(10, h.points("Alice"));
            assertEquals(1, h.said("Bob").stream().filter("You lost territory!"::equals).count());
        }
    }

    @Test
    void blocksInAnotherPlayersClaimCannotBeBrokenOrPlaced(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob");
            World w = h.server.getWorld("world");
            Claim b = h.claim("Bob");
            Claim a = h.claim("Alice");
            // Breaking at y 64 on the corner of the other player's claim is cancelled, and so is
            // placing at y 65 above it. In the player's own claim both go through. Chat holds
            // three lines: the starting notice plus one per refused edit.
            h.run("break Alice " + b.minX() + " 64 " + b.minZ());
            assertEquals("This land is claimed!", h.last("Alice"));
            assertEquals(Material.GRASS_BLOCK, w.typeAt(b.minX(), 64, b.minZ()));
            h.run("place Alice " + b.minX() + " 65 " + b.minZ() + " stone");
            assertEquals(Material.AIR, w.typeAt(b.minX(), 65, b.minZ()));
            h.run("break Alice " + a.minX() + " 64 " + a.minZ(), "place Alice " + a.minX() + " 65 " + a.minZ() + " stone");
            assertEquals(Material.AIR, w.typeAt(a.minX(), 64, a.minZ()));
            assertEquals(Material.STONE, w.typeAt(a.minX(), 65, a.minZ()));
            assertEquals(3, h.said("Alice").size());
        }
    }

    @Test
    void goldenHoeBuysChunksWithPoints(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob", "give Alice golden_hoe", "tpvp admin setpoints Alice 2");
            Claim a = h.claim("Alice");
            // The block just past maxX lies in the neighbouring chunk column. Extending the 3x3 by
            // that column means 3 chunks at 1 point each, and 2 points is not enough.
            String east = (a.maxX() + 1) + " 64 " + a.minZ();
            h.run("click Alice " + east);
            assertEquals("You need 3 points (3 chunks × 1) for this claim.", h.last("Alice"));
            // A refused click doesn't cancel the hoe's own use, so that block is tilled.
            assertEquals(Material.FARMLAND, h.server.getWorld("world").typeAt(a.maxX() + 1, 64, a.minZ()));
            // A second block in the same column, still grass, is clicked after the points are
            // raised. The successful claim cancels the hoe, so this block stays untilled.
            east = (a.maxX() + 1) + " 64 " + (a.minZ() + 1);
            h.run("tpvp admin setpoints Alice 10", "click Alice " + east);
            assertEquals("Claim updated (3 chunks, -3 points). Remaining: 7", h.last("Alice"));
            // The claim becomes 4x3 with one new column on the east side, and 10 - 3 = 7 points
            // remain.
            assertEquals("4x3", Harness.chunks(h.claim("Alice")));
            assertEquals(Material.GRASS_BLOCK, h.server.getWorld("world").typeAt(a.maxX() + 1, 64, a.minZ() + 1));
            // maxX + 2 falls inside the chunk column that was just bought.
            h.run("click Alice " + (a.maxX() + 2) + " 64 " + a.minZ());
            assertEquals("You already control this chunk — nothing to claim.", h.last("Alice"));
            h.run("click Alice " + Harness.centre(h.claim("Bob"), 64));
            assertEquals("This chunk is already part of another player's territory.", h.last("Alice"));
            // A chunk 20 columns east would stretch the claim well past the 15-chunk maximum.
            h.run("click Alice " + (a.maxX() + 16 * 20) + " 64 " + a.minZ());
            assertEquals("Claims must stay between the minimum and maximum chunk footprint.", h.last("Alice"));
            // None of the refused clicks cost points.
            assertEquals(7, h.points("Alice"));
        }
        // This harness swaps three config lines: the worlds list, the STAY_AT_SPAWN pair and a
        // chunks-per-side value. With them, a click near the origin is refused as spawn land.
        try (Harness h = new Harness(dir.resolve("spawn"), "worlds: []", "worlds: [\"minecraft:world\"]",
                Harness.STAY_AT_SPAWN[0], Harness.STAY_AT_SPAWN[1], "chunks-per-side: 32", "chunks-per-side: 3")) {
            h.run("join Alice", "join Bob", "give Alice golden_hoe", "tpvp admin setpoints Alice 10", "click Alice 20 64 20");
            assertEquals("You can't claim chunks around world spawn.", h.last("Alice"));
            assertNull(h.claim("Alice"));
            World w = h.server.getWorld("world");
            // Two claims are placed straight into the store. The first covers chunks 1000–1002 by
            // 0–2, the second chunk 1004 by 1. Clicking block 16080 (chunk 1005, 0) would need a
            // rectangle from 1000 to 1005 that covers the second claim, so the click is refused as
            // an overlap.
            h.plugin.getClaimStore().putClaim(new Claim(h.player("Alice").getUniqueId(), w, 16000, 16047, 0, 47, -64, 320));
            h.plugin.getClaimStore().putClaim(new Claim(h.player("Bob").getUniqueId(), w, 16064, 16079, 16, 31, -64, 320));
            h.run("click Alice 16080 64 0");
            assertEquals("That chunk overlaps another player's claim.", h.last("Alice"));
            // The nether is not in this harness's world list, so clicking there is refused
            // outright.
            h.run("tp Alice 0 65 0 world_nether", "click Alice 16080 64 0");
            assertEquals("You can't claim chunks here.", h.last("Alice"));
            assertEquals(10, h.points("Alice"));
        }
    }

    @Test
    void enteringAClaimShowsItsOwnerAndLeavingClearsTheBar(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob");
            Claim b = h.claim("Bob");
            // Moving from 3 blocks west of the edge to 1 block inside it crosses into the claim
            // and shows the owner's name on the action bar. Stepping back out sets the bar to
            // empty.
            h.run("tp Alice " + (b.minX() - 3) + " 65 " + b.minZ(), "move Alice " + (b.minX() + 1) + " 65 " + b.minZ());
            assertEquals("[Bob]'s Claim.", h.player("Alice").actionBar());
            h.run("move Alice " + (b.minX() - 1) + " 65 " + b.minZ());
            assertEquals("", h.player("Alice").actionBar());
        }
    }

    @Test
    void explosionsAndFireSpareClaimedBlocks(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob");
            String inAlice = Harness.centre(h.claim("Alice"), 64);
            // The blast at this spot reaches 76 blocks. Inside the claim, the other player's TNT
            // and a creeper break none of them and fire is stopped, while the owner's own TNT
            // breaks all 76.
            h.run("tnt Bob " + inAlice);
            assertTrue(last(h).endsWith(": 0 blocks broke, 76 spared"), last(h));
            h.run("creeper " + inAlice);
            assertTrue(last(h).endsWith(": 0 blocks broke, 76 spared"), last(h));
            h.run("burn " + inAlice);
            assertTrue(last(h).startsWith("fire spared GRASS_BLOCK"), last(h));
            h.run("tnt Alice " + inAlice);
            assertTrue(last(h).endsWith(": 76 blocks broke, 0 spared"), last(h));
            // Out in the unclaimed land at the origin, a creeper breaks all 76 blocks and the last
            // burn is reported as having burned its block.
            h.run("creeper 0 64 0", "burn 0 70 0", "burn 100 64 100");
            assertTrue(last(h).startsWith("fire burned GRASS_BLOCK"), last(h));
            assertTrue(h.server.printed().stream().anyMatch(l -> l.endsWith("(0.0, 64.0, 0.0): 76 blocks broke, 0 spared")));
        }
    }

    @Test
    void pearlsCannotLandInAnotherPlayersClaim(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob");
            Location before = h.player("Bob").getLocation();
            // An ender pearl thrown into another player's claim is refused and the thrower stays
            // put. A chorus-fruit teleport into the player's own claim is allowed.
            h.run("pearl Bob " + Harness.centre(h.claim("Alice"), 65));
            assertEquals("You can't use that here — this chunk column is claimed.", h.last("Bob"));
            assertEquals(before, h.player("Bob").getLocation());
            h.run("tp Alice 0 65 0", "chorus Alice " + Harness.centre(h.claim("Alice"), 65));
            assertEquals(h.claim("Alice"), h.plugin.getClaimStore().claimCovering(h.player("Alice").getLocation()).orElseThrow());
        }
    }

    @Test
    void pvpHitsTagBothAndTaggedPlayersCannotEnterTheirOwnClaim(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            CombatTagTracker tags = h.plugin.getCombatTagTracker();
            // A shot tags both players as a pair. A later hit on the same target by a third player
            // pairs the target with the new attacker and clears the first shooter's tag.
            h.run("join Alice", "join Bob", "join Carol", "shoot Carol Bob");
            assertTrue(tags.isTagged(h.player("Carol").getUniqueId()));
            assertEquals(h.player("Carol").getUniqueId(), tags.getOpponent(h.player("Bob").getUniqueId()));
            h.run("hit Alice Bob");
            assertEquals("Logging out while tagged counts as a death — your opponent gets kill credit.", h.last("Alice"));
            assertTrue(h.said("Bob").contains("Combat tag: 45s before you can enter your claim."));
            assertFalse(tags.isTagged(h.player("Carol").getUniqueId()), "a new fight replaces the old pairing");

            Claim a = h.claim("Alice");
            // While tagged, the player's step across their own claim's edge is cancelled and they
            // stay 2 blocks outside. A teleport to the claim centre is blocked too, leaving block
            // X at minX - 2.
            h.run("tp Alice " + (a.minX() - 2) + " 65 " + a.minZ(), "move Alice " + (a.minX() + 1) + " 65 " + a.minZ());
            assertTrue(h.server.printed().contains(
                    "Alice's move was cancelled; still at world (" + (a.minX() - 2) + ".0, 65.0, " + a.minZ() + ".0)"));
            assertEquals("Can't enter your claim — combat tagged.", h.player("Alice").actionBar());
            h.run("tp Alice " + Harness.centre(a, 65));
            assertEquals(a.minX() - 2, h.player("Alice").getLocation().getBlockX());
        }
    }

    @Test
    void loggingOutWhileTaggedIsAKillForTheOpponent(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // Quitting while tagged counts as a kill: the same growth, shrink and 5 points as a
            // real one, and the remaining player's tag is cleared.
            h.run("join Alice", "join Bob", "hit Alice Bob", "quit Bob");
            assertEquals("Your opponent logged out during combat — kill credited.", h.last("Alice"));
            assertEquals("5x5", Harness.chunks(h.claim("Alice")));
            assertEquals("1x1", Harness.chunks(h.claim("Bob")));
            assertEquals(5, h.points("Alice"));
            assertFalse(h.plugin.getCombatTagTracker().isTagged(h.player("Alice").getUniqueId()));
        }
    }

    @Test
    void gearSweepCapsApplesAndEnchantsByTier(@TempDir Path dir) throws Exception {
        // At spawn with no claim the player is rated at 0 columns. The sweep only acts at tick
        // 100, so nothing changes until that last tick.
        try (Harness h = new Harness(dir, Harness.STAY_AT_SPAWN)) {
            h.run("join Alice", "give Alice golden_apple 30", "give Alice enchanted_golden_apple 5",
                    "give Alice enchanted_golden_apple 5", "give Alice diamond_sword 1 sharpness 9", "tick 99");
            assertNull(h.claim("Alice"));
            assertEquals(30, count(h, Material.GOLDEN_APPLE));
            // The sweep then leaves 30 → 24 golden apples and 5 + 5 → 8 enchanted ones, 8 taken in
            // all. Sharpness 9 stays because the lowest tier has no enchant cap.
            h.run("tick 1");
            assertEquals(24, count(h, Material.GOLDEN_APPLE));
            assertEquals(8, count(h, Material.ENCHANTED_GOLDEN_APPLE));
            assertEquals((Integer) 9, h.player("Alice").getInventory().getItem(0).getEnchantments().get(Enchantment.getByName("sharpness")));
            assertTrue(h.last("Alice").contains("8 apples taken"), h.last("Alice"));
        }
        // After expanding to 25 columns the enchant cap is 4, so sharpness 5 drops to 4 while
        // protection 4 and the 12 apples already fit the caps. Only one capped message is sent.
        try (Harness h = new Harness(dir.resolve("tier"))) {
            h.run("join Alice", "tpvp admin expand Alice 16", "give Alice diamond_sword 1 sharpness 5",
                    "give Alice diamond_helmet 1 protection 4", "give Alice golden_apple 12", "tick 100");
            assertEquals((Integer) 4, h.player("Alice").getInventory().getItem(1).getEnchantments().get(Enchantment.getByName("sharpness")));
            assertEquals((Integer) 4, h.player("Alice").getInventory().getItem(39).getEnchantments().get(Enchantment.getByName("protection")));
            assertEquals(12, count(h, Material.GOLDEN_APPLE));
            assertEquals(1, h.said("Alice").stream().filter(m -> m.contains("capped your gear")).count());

            // The config file on disk is edited to turn gear limits off and then reloaded, so the
            // next sweep leaves all 62 apples alone.
            Path config = dir.resolve("tier/plugins/TerritoryPvP/config.yml");
            Files.writeString(config, Files.readString(config)
                    .replace("  territory-gear-limits:\n    enabled: true", "  territory-gear-limits:\n    enabled: false"));
            h.run("tpvp reload", "give Alice golden_apple 50", "tick 100");
            assertEquals(62, count(h, Material.GOLDEN_APPLE));
        }
    }

    /**
     * Adds up the stack amounts of one material across every slot of the player's inventory,
     * skipping empty slots.
     */
    private static int count(Harness h, Material type) {
        int n = 0;
        for (ItemStack item : h.player("Alice").getInventory().getContents()) {
            n += item != null && item.getType() == type ? item.getAmount() : 0;
        }
        return n;
    }
}
