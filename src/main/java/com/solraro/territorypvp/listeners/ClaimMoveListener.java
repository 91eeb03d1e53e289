/*
 * Updates a player's action bar when the claim under them changes: entering a claim shows its
 * owner's name through a config template, and stepping out of claims clears it. Claims are looked
 * up in ClaimStore for both the from and to locations. MONITOR with ignoreCancelled means only
 * moves that were not cancelled are seen.
 */
package com.solraro.territorypvp.listeners;

import com.solraro.territorypvp.TerritoryPvpPlugin;
import com.solraro.territorypvp.config.TerritorySettings;
import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.game.ClaimStore;
import com.solraro.territorypvp.util.Messaging;
import com.solraro.territorypvp.util.OwnerDisplay;

import java.util.Objects;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;

/** Enter/leave claim: shows the claim owner in the action bar on entering and clears it on leaving. */
public final class ClaimMoveListener implements Listener {

    private final TerritoryPvpPlugin plugin;

    public ClaimMoveListener(TerritoryPvpPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();
        Location from = event.getFrom();
        Location to = event.getTo();
        if (to == null) {
            return;
        }

        // Cleared before the game-world check, so leaving for a non-game world doesn't leave a
        // stale owner on screen.
        if (!from.getWorld().equals(to.getWorld())) {
            Messaging.clearActionBar(player);
        }

        TerritorySettings settings = plugin.getTerritorySettings();
        if (!settings.isWorldGame(to.getWorld())) {
            return;
        }

        ClaimStore store = plugin.getClaimStore();
        Optional<Claim> prev = store.claimCovering(from);
        Optional<Claim> now = store.claimCovering(to);

        // Moving within one claim, or between unclaimed spots, sends nothing, so the bar isn't
        // resent on every step.
        if (prev.equals(now)) {
            return;
        }

        if (now.isEmpty()) {
            Messaging.clearActionBar(player);
            return;
        }

        Claim c = now.get();
        String ownerName = OwnerDisplay.ownerName(plugin.getServer(), c.ownerId());
        String barTemplate = plugin.getConfig().getString("messages.claim-actionbar", "&7[&f%owner%&7]'s Claim.");
        // Every %owner% token in the template becomes the display name resolved for the claim's
        // owner.
        Messaging.sendActionBar(player, barTemplate.replace("%owner%", ownerName));
    }
}
