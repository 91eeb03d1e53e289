package com.solraro.territorypvp.listeners;

import com.solraro.territorypvp.TerritoryPvpPlugin;
import com.solraro.territorypvp.config.TerritorySettings;
import com.solraro.territorypvp.game.ChunkClaims;
import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.game.ClaimStore;
import com.solraro.territorypvp.game.RegionService;
import com.solraro.territorypvp.persistence.StoredClaim;
import com.solraro.territorypvp.util.BorderSpawn;
import com.solraro.territorypvp.util.KillResolver;
import com.solraro.territorypvp.util.Messaging;

import java.sql.SQLException;
import java.util.Objects;
import java.util.Optional;
import java.util.logging.Level;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Core game rules: a new player's random spawn and starting claim, territory and points for PvP
 * kills, and block protection inside other players' claims.
 */
public final class GameListeners implements Listener {

    /** Random columns tried before a new player stays at the world spawn. */
    private static final int BORDER_SPAWN_ATTEMPTS = 32;

    private final TerritoryPvpPlugin plugin;

    public GameListeners(TerritoryPvpPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * Only a first join is handled. The starting claim is placed around the chunk the player ends
     * up in after the random spawn; where it can't be placed, the player has no claim yet.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        TerritorySettings settings = plugin.getTerritorySettings();
        if (player.hasPlayedBefore() || !settings.isWorldGame(player.getWorld())) {
            return;
        }
        if (settings.randomBorderSpawnOnJoin()) {
            BorderSpawn.tryTeleport(player, player.getWorld(), plugin.getLogger(), BORDER_SPAWN_ATTEMPTS, true, true);
        }
        ClaimStore store = plugin.getClaimStore();
        if (!settings.autoClaimOnFirstJoin() || store.getClaim(player.getUniqueId()).isPresent()) {
            return;
        }
        int side = settings.initialClaimChunksPerSide();
        int cx = ChunkClaims.blockToChunk(player.getLocation().getBlockX());
        int cz = ChunkClaims.blockToChunk(player.getLocation().getBlockZ());
        // An odd side is centred on the player's chunk; an even one puts the extra chunk on the
        // positive side.
        Claim initial = side % 2 == 1
                ? ChunkClaims.claimCoveringChunkSquare(player.getUniqueId(), player.getWorld(), cx, cz, side / 2,
                        settings.verticalMinY(), settings.verticalMaxY())
                : ChunkClaims.claimCoveringChunkRectangle(player.getUniqueId(), player.getWorld(),
                        cx - (side - 1) / 2, cz - (side - 1) / 2, side, side,
                        settings.verticalMinY(), settings.verticalMaxY());
        if (!store.canPlaceInitial(initial, settings)) {
            return;
        }
        store.putClaim(initial);
        plugin.schedulePersistClaim(initial);
        Messaging.send(player, settings.msgInitialClaim());
    }

    /**
     * The killer's claim grows and the victim's shrinks, each as its flag says; a claim that comes
     * back unchanged is neither stored nor announced. When both change, both rows are written in
     * one transaction.
     */
    @EventHandler(priority = EventPriority.NORMAL)
    public void onDeath(PlayerDeathEvent event) {
        Player victim = event.getEntity();
        Optional<Player> killerOpt = KillResolver.killerPlayer(victim);
        if (killerOpt.isEmpty() || killerOpt.get().getUniqueId().equals(victim.getUniqueId())) {
            return;
        }
        Player killer = killerOpt.get();
        TerritorySettings settings = plugin.getTerritorySettings();
        if (!settings.isWorldGame(victim.getWorld()) || !settings.isWorldGame(killer.getWorld())) {
            return;
        }
        ClaimStore store = plugin.getClaimStore();
        RegionService regions = plugin.getRegionService();

        Claim grown = null;
        Optional<Claim> killerClaim = store.getClaim(killer.getUniqueId());
        if (settings.killExpandKiller() && killerClaim.isPresent()) {
            Claim next = regions.expand(killerClaim.get(), settings);
            if (!next.equals(killerClaim.get())) {
                grown = next;
                store.putClaim(next);
                Messaging.send(killer, settings.msgGainedTerritory());
            }
        }
        Claim shrunk = null;
        Optional<Claim> victimClaim = store.getClaim(victim.getUniqueId());
        if (settings.killShrinkVictim() && victimClaim.isPresent()) {
            Claim next = regions.shrink(victimClaim.get(), settings);
            if (!next.equals(victimClaim.get())) {
                shrunk = next;
                store.putClaim(next);
                Messaging.send(victim, settings.msgLostTerritory());
            }
        }

        if (settings.pointsPerKill() > 0) {
            plugin.getPlayerPointsRegistry().addAndGet(killer.getUniqueId(), settings.pointsPerKill());
            plugin.schedulePersistPoints(killer.getUniqueId());
        }

        if (grown != null && shrunk != null) {
            persistBoth(settings, grown, shrunk);
        } else if (grown != null) {
            plugin.schedulePersistClaim(grown);
        } else if (shrunk != null) {
            plugin.schedulePersistClaim(shrunk);
        }
    }

    /** Rows are built now, on the calling thread; a failed transaction is only logged. */
    private void persistBoth(TerritorySettings settings, Claim first, Claim second) {
        if (!settings.persistenceConfigured()) {
            return;
        }
        StoredClaim a = StoredClaim.fromClaim(first);
        StoredClaim b = StoredClaim.fromClaim(second);
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                plugin.getClaimRepository().upsertTransaction(a, b);
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Async claim transaction failed for " + a.ownerId() + " and " + b.ownerId(), e);
            }
        });
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onBreak(BlockBreakEvent event) {
        protect(event, event.getPlayer(), event.getBlock());
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onPlace(BlockPlaceEvent event) {
        protect(event, event.getPlayer(), event.getBlock());
    }

    /** Cancels the change when the block lies in a game world inside another player's claim. */
    private void protect(Cancellable event, Player player, Block block) {
        if (!plugin.getTerritorySettings().isWorldGame(block.getWorld())) {
            return;
        }
        Optional<Claim> claim = plugin.getClaimStore().claimCovering(block.getLocation());
        if (claim.isPresent() && !claim.get().ownerId().equals(player.getUniqueId())) {
            event.setCancelled(true);
            Messaging.send(player, plugin.getTerritorySettings().msgLandClaimed());
        }
    }
}
