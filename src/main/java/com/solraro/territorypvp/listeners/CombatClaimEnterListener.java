/*
 * While a player is combat tagged in CombatTagTracker, cancels moves and teleports that would take
 * them from outside their own claims into one, in game worlds only. Both handlers run the same
 * chain: the feature toggle, the tag, an exemption for creative, spectator and NPC players, and
 * finally the claim lookups in wouldEnterOwnClaim. Blocked players get an action-bar notice
 * throttled per player through a timestamp map, which the quit handler cleans up.
 */
package com.solraro.territorypvp.listeners;

import com.solraro.territorypvp.TerritoryPvpPlugin;
import com.solraro.territorypvp.config.TerritorySettings;
import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.game.ClaimStore;
import com.solraro.territorypvp.util.Messaging;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Blocks horizontal movement/teleport <strong>into</strong> your <em>own</em> claim column while combat tagged.
 *
 * <p>Entering other players' claims while tagged is not blocked here.
 */
public final class CombatClaimEnterListener implements Listener {

    private final TerritoryPvpPlugin plugin;
    /**
     * Time of the last blocked notice per player, used for the 1.5-second throttle and removed on
     * quit.
     */
    private final ConcurrentHashMap<UUID, Long> lastBlockNotifyMillis = new ConcurrentHashMap<>();

    public CombatClaimEnterListener(TerritoryPvpPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        if (!plugin.getConfig().getBoolean("gameplay.combat-tag.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();

        // The cheap checks come first, and the claim lookups last, because move events fire very
        // often.
        if (!plugin.getCombatTagTracker().isTagged(player.getUniqueId())) {
            return;
        }
        if (skip(player)) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }
        // Only a change of block X or Z, or of world, is checked, so looking around or moving
        // vertically is never blocked.
        if (!changedHorizontal(from, to)) {
            return;
        }

        TerritorySettings settings = plugin.getTerritorySettings();
        if (!settings.isWorldGame(to.getWorld())) {
            return;
        }

        if (!wouldEnterOwnClaim(player, from, to)) {
            return;
        }

        // Cancelling a move keeps the player at the from location.
        event.setCancelled(true);
        notifyBlocked(player);
    }

    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!plugin.getConfig().getBoolean("gameplay.combat-tag.enabled", true)) {
            return;
        }

        Player player = event.getPlayer();

        if (!plugin.getCombatTagTracker().isTagged(player.getUniqueId())) {
            return;
        }
        if (skip(player)) {
            return;
        }

        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        TerritorySettings settings = plugin.getTerritorySettings();
        if (!settings.isWorldGame(to.getWorld())) {
            return;
        }

        if (!wouldEnterOwnClaim(player, from, to)) {
            return;
        }

        event.setCancelled(true);
        notifyBlocked(player);
    }

    private boolean skip(Player player) {
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) {
            return true;
        }
        // Players carrying "NPC" metadata are exempt, just as creative and spectator players are.
        return player.hasMetadata("NPC");
    }

    private static boolean changedHorizontal(Location from, Location to) {
        return from.getBlockX() != to.getBlockX()
                || from.getBlockZ() != to.getBlockZ()
                || !from.getWorld().equals(to.getWorld());
    }

    /**
     * Prevent “moving into your own claim” while tagged.
     *
     * <p>Policy: if destination is inside an <strong>owned</strong> claim, you may walk/port around <strong>inside</strong>
     * that same claim when already inside it, but not enter from outside.
     */
    private boolean wouldEnterOwnClaim(Player player, Location from, Location to) {
        ClaimStore store = plugin.getClaimStore();

        // Only a claim the player owns counts, so a destination in a foreign claim returns false
        // straight away.
        Optional<Claim> toOwn = ownClaimCovering(store, player.getUniqueId(), to);
        if (toOwn.isEmpty()) {
            return false;
        }

        Optional<Claim> fromOwn = ownClaimCovering(store, player.getUniqueId(), from);
        // The source may be in any claim the player owns, not only the destination claim, so
        // stepping between two adjacent own claims is allowed.
        return fromOwn.isEmpty();
    }

    private static Optional<Claim> ownClaimCovering(ClaimStore store, UUID ownerId, Location loc) {
        return store.claimCovering(loc).filter(c -> c.ownerId().equals(ownerId));
    }

    private void notifyBlocked(Player player) {
        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        Long prev = lastBlockNotifyMillis.get(id);
        // E.g. blocks at 0 ms and 1000 ms show one notice, and a block at 1600 ms shows another.
        if (prev != null && now - prev < 1500L) {
            return;
        }
        lastBlockNotifyMillis.put(id, now);
        Messaging.sendActionBar(
                player,
                plugin.getConfig().getString(
                        "messages.combat-tag-own-claim-blocked",
                        "&cCan't enter your claim — combat tagged."));
    }

    /**
     * Removing the entry on quit stops the map from growing with players who have left.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    public void onQuit(PlayerQuitEvent event) {
        lastBlockNotifyMillis.remove(event.getPlayer().getUniqueId());
    }
}
