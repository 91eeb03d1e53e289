/*
 * Handles right-clicks with a golden hoe on grass or dirt in a game world, growing the player's
 * claim to cover the clicked chunk column and charging points for each newly acquired chunk. The
 * handler is a chain of early-return checks: it builds the chunk footprint with ChunkClaims,
 * rejects chunks other players hold, and merges the chunk into any existing claim. It then
 * validates the result with ClaimStore.canResizeTo, prices it, and spends points through the
 * points registry. Only after the spend succeeds does it store the claim and schedule persistence,
 * so every refusal leaves the store and balances untouched.
 */
package com.solraro.territorypvp.listeners;

import com.solraro.territorypvp.TerritoryPvpPlugin;
import com.solraro.territorypvp.config.TerritorySettings;
import com.solraro.territorypvp.game.ChunkClaims;
import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.game.ClaimStore;
import com.solraro.territorypvp.util.Messaging;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;

/** Right-click grass or dirt with golden hoe to expand claim area (chunk-based footprint extension). */
public final class GoldenHoeChunkListener implements Listener {

    private final TerritoryPvpPlugin plugin;

    public GoldenHoeChunkListener(TerritoryPvpPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * With ignoreCancelled set, this handler is skipped for interactions an earlier listener has
     * already cancelled.
     */
    @EventHandler(priority = EventPriority.NORMAL, ignoreCancelled = true)
    public void onHoe(PlayerInteractEvent event) {
        // Only a right-click on a block counts, so clicks in the air and left-clicks fall through.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            return;
        }
        Block block = event.getClickedBlock();
        if (block == null) {
            return;
        }
        Player player = event.getPlayer();
        if (player.getGameMode() == GameMode.SPECTATOR) {
            return;
        }
        // Only the main-hand item is checked, so a golden hoe held in the off hand never triggers
        // a claim.
        ItemStack main = player.getInventory().getItemInMainHand();
        if (main.getType() != Material.GOLDEN_HOE) {
            return;
        }
        if (!isGrassOrDirt(block.getType())) {
            return;
        }

        TerritorySettings settings = plugin.getTerritorySettings();
        World world = player.getWorld();
        // Outside a configured game world the player gets a message and the event is left
        // uncancelled.
        if (!settings.isWorldGame(world)) {
            Messaging.send(
                    player,
                    plugin.getConfig()
                            .getString("messages.chunk-wrong-world", "&cYou can't claim chunks here."));
            return;
        }

        ClaimStore store = plugin.getClaimStore();
        int cost = settings.chunkClaimCostPoints();

        // The footprint is the whole chunk column holding the clicked block, stretched over the
        // configured vertical range rather than the block's own height.
        int chunkX = ChunkClaims.blockToChunk(block.getX());
        int chunkZ = ChunkClaims.blockToChunk(block.getZ());
        Claim chunkClaim = ChunkClaims.chunkFootprint(
                player.getUniqueId(),
                world,
                chunkX,
                chunkZ,
                settings.verticalMinY(),
                settings.verticalMaxY());

        // This first overlap test checks the bare chunk before any merge, so a chunk held by
        // someone else is rejected even if the merged claim would otherwise pass.
        if (store.overlapsOthers(chunkClaim, player.getUniqueId())) {
            Messaging.send(
                    player,
                    plugin.getConfig()
                            .getString(
                                    "messages.chunk-already-claimed",
                                    "&cThis chunk is already part of another player's territory."));
            event.setCancelled(true);
            return;
        }

        Optional<Claim> existingOpt = store.getClaim(player.getUniqueId());
        if (existingOpt.isPresent()) {
            Claim ex = existingOpt.get();
            // A union only makes sense within one world, so an existing claim in another world
            // blocks expansion here.
            if (!ex.world().equals(world)) {
                Messaging.send(
                        player,
                        plugin.getConfig().getString("messages.chunk-wrong-world", "&cYou can't claim chunks here."));
                return;
            }
            // If the chunk column's X/Z area already lies wholly inside the claim, there is
            // nothing to buy.
            if (ChunkClaims.chunkColumnFullyInsideClaimXZ(ex, chunkX, chunkZ)) {
                Messaging.send(
                        player,
                        plugin.getConfig()
                                .getString(
                                        "messages.chunk-already-yours",
                                        "&eYou already control this chunk — nothing to claim."));
                event.setCancelled(true);
                return;
            }
        }

        Claim candidate;
        if (existingOpt.isPresent()) {
            // The candidate is a single Claim built from the existing claim and the new chunk. The
            // price therefore comes from countChunksToAcquire below rather than assuming one
            // chunk.
            candidate = ChunkClaims.union(existingOpt.get(), chunkClaim);
        } else {
            candidate = chunkClaim;
        }

        // When the resize is refused, the three probes pick a specific message in this order. If
        // none of them matches, the method returns without telling the player anything.
        if (!store.canResizeTo(candidate, player.getUniqueId(), settings)) {
            if (store.blockedBySpawnShield(candidate, settings)) {
                Messaging.send(
                        player,
                        plugin.getConfig()
                                .getString(
                                        "messages.chunk-spawn-shield",
                                        "&cYou can't claim chunks around world spawn."));
            } else if (store.outsideChunkSizeLimits(candidate, settings)) {
                Messaging.send(
                        player,
                        plugin.getConfig()
                                .getString(
                                        "messages.chunk-outside-limits",
                                        "&cClaims must stay between the minimum and maximum chunk footprint."));
            } else if (store.overlapsOthers(candidate, player.getUniqueId())) {
                Messaging.send(
                        player,
                        plugin.getConfig().getString("messages.chunk-overlap", "&cThat chunk overlaps another player's claim."));
            }
            return;
        }

        // With no existing claim, null is passed, so every chunk in the candidate is counted.
        int chunkColumns = ChunkClaims.countChunksToAcquire(candidate, existingOpt.orElse(null));
        if (chunkColumns <= 0) {
            Messaging.send(
                    player,
                    plugin.getConfig()
                            .getString(
                                    "messages.chunk-already-yours",
                                    "&eYou already control this chunk — nothing to claim."));
            event.setCancelled(true);
            return;
        }

        // The multiplication is done in long so an oversized result can be detected. For example,
        // 100000 chunks × 50000 points = 5,000,000,000, which exceeds Integer.MAX_VALUE and is
        // refused.
        long totalCostLong = (long) chunkColumns * cost;
        if (totalCostLong > Integer.MAX_VALUE) {
            Messaging.send(player, "&cClaim area is too large to price safely.");
            return;
        }
        int totalCost = (int) totalCostLong;

        // trySpend decides whether the balance covers the total. For example, 3 chunks × 10 points
        // fills the message with total 30, chunks 3 and each 10.
        if (!plugin.getPlayerPointsRegistry().trySpend(player.getUniqueId(), totalCost)) {
            Messaging.send(
                    player,
                    plugin.getConfig()
                            .getString(
                                    "messages.chunk-not-enough-points",
                                    "&cYou need &f%total% &cpoints (&f%chunks% &cchunks × &f%each%&c) for this claim.")
                            .replace("%total%", Integer.toString(totalCost))
                            .replace("%chunks%", Integer.toString(chunkColumns))
                            .replace("%each%", Integer.toString(cost)));
            return;
        }

        // The event is cancelled so the hoe's normal use does not happen on the block that was
        // just claimed.
        event.setCancelled(true);
        // The in-memory store is updated before persistence is scheduled with both the claim and
        // the player's id.
        store.putClaim(candidate);
        plugin.schedulePersistClaimAndPoints(candidate, player.getUniqueId());

        // The balance is read after the spend, so the message shows what remains.
        int bal = plugin.getPlayerPointsRegistry().get(player.getUniqueId());
        Messaging.send(
                player,
                plugin.getConfig()
                        .getString(
                                "messages.chunk-claimed",
                                "&aClaim updated (&f%chunks% &achunks, -&f%spent% &apoints). Remaining: &f%points%")
                        .replace("%chunks%", Integer.toString(chunkColumns))
                        .replace("%spent%", Integer.toString(totalCost))
                        .replace("%points%", Integer.toString(bal)));
    }

    /**
     * Accepts grass and the dirt variants; any other block type is ignored by the handler.
     */
    private static boolean isGrassOrDirt(Material material) {
        return switch (material) {
            case GRASS_BLOCK, DIRT, COARSE_DIRT, PODZOL, ROOTED_DIRT -> true;
            default -> false;
        };
    }
}
