/*
 * Three event handlers each read a config toggle, which defaults to on, on every event and then
 * consult the plugin's TerritorySettings and ClaimStore. Explosions have their block list filtered
 * so that blocks in game-world claims survive unless the player behind the blast owns that claim.
 * Fire burning a block inside any game-world claim is cancelled. Ender-pearl and chorus-fruit
 * teleports that end in a claim the player doesn't own are cancelled with a message. Settings and
 * store are fetched from the plugin on each event rather than held in fields.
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

import org.bukkit.Location;
import org.bukkit.block.Block;
import org.bukkit.entity.Creeper;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.TNTPrimed;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBurnEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Extra claim protections, each toggled in config:
 *
 * <ul>
 *   <li>Explosion block damage inside claims not owned by the player who caused it</li>
 *   <li>Fire burning blocks inside claims</li>
 *   <li>Ender-pearl / chorus teleports into foreign claims</li>
 * </ul>
 */
public final class ClaimEnvironmentListener implements Listener {

    /**
     * Source of config, territory settings and the claim store.
     */
    private final TerritoryPvpPlugin plugin;

    public ClaimEnvironmentListener(TerritoryPvpPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * LOWEST runs before other listeners, so they see the already-filtered block list.
     * ignoreCancelled skips explosions that were already cancelled.
     */
    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onExplode(EntityExplodeEvent event) {
        if (!plugin.getConfig().getBoolean("gameplay.protection-extra.block-explosion-block-breaks-in-claims", true)) {
            return;
        }
        ClaimStore store = plugin.getClaimStore();
        TerritorySettings settings = plugin.getTerritorySettings();
        // Resolved once, outside the per-block filter, because the culprit is the same for every
        // block.
        UUID culpritId = explosionCulpritUuid(event.getEntity());
        // removeIf only drops protected blocks, so the explosion still breaks blocks outside
        // claims and in non-game worlds.
        event.blockList().removeIf(block -> {
            if (!settings.isWorldGame(block.getWorld())) {
                return false;
            }
            Optional<Claim> cl = store.claimCovering(block.getLocation());
            if (cl.isEmpty()) {
                return false;
            }
            Claim claim = cl.get();
            // A null culprit, such as a creeper, TNT not lit by a player or any other entity,
            // never matches an owner, so such blasts spare every claimed block in game worlds.
            if (culpritId != null && culpritId.equals(claim.ownerId())) {
                return false;
            }
            return true;
        });
    }

    @EventHandler(priority = EventPriority.LOWEST, ignoreCancelled = true)
    public void onBurn(BlockBurnEvent event) {
        if (!plugin.getConfig().getBoolean("gameplay.protection-extra.block-fire-burn-in-claims", true)) {
            return;
        }
        Block block = event.getBlock();
        TerritorySettings settings = plugin.getTerritorySettings();
        if (!settings.isWorldGame(block.getWorld())) {
            return;
        }
        ClaimStore store = plugin.getClaimStore();
        Optional<Claim> cl = store.claimCovering(block.getLocation());
        // Owner is not compared here because a burn event carries no player.
        if (cl.isPresent()) {
            event.setCancelled(true);
        }
    }

    /**
     * HIGH runs after LOW and NORMAL handlers, so the destination checked is the one they left.
     */
    @EventHandler(priority = EventPriority.HIGH, ignoreCancelled = true)
    public void onTeleport(PlayerTeleportEvent event) {
        if (!plugin.getConfig().getBoolean("gameplay.protection-extra.block-pearl-chorus-into-foreign-claims", true)) {
            return;
        }
        PlayerTeleportEvent.TeleportCause cause = event.getCause();
        if (!isPearlOrChorusTeleport(cause)) {
            return;
        }
        Location to = event.getTo();
        // Without a destination there is nothing to check.
        if (to == null) {
            return;
        }
        TerritorySettings settings = plugin.getTerritorySettings();
        if (!settings.isWorldGame(to.getWorld())) {
            return;
        }
        Player player = event.getPlayer();
        ClaimStore store = plugin.getClaimStore();
        Optional<Claim> cl = store.claimCovering(to);
        if (cl.isEmpty()) {
            return;
        }
        // Owners may still pearl or chorus into their own claim.
        if (cl.get().ownerId().equals(player.getUniqueId())) {
            return;
        }
        event.setCancelled(true);
        Messaging.send(player,
                plugin.getConfig().getString(
                        "messages.teleport-claim-blocked",
                        "&cYou can't use that here — this chunk column is claimed."));
    }

    /**
     * Returns a UUID only for TNT whose source is a player, or when the exploding entity is itself
     * a player. Every other case returns null.
     */
    private static UUID explosionCulpritUuid(Entity entity) {
        if (entity instanceof TNTPrimed tnt) {
            Entity src = tnt.getSource();
            if (src instanceof Player p) {
                return p.getUniqueId();
            }
            return null;
        }
        if (entity instanceof Creeper) {
            return null;
        }
        if (entity instanceof Player p) {
            return p.getUniqueId();
        }
        return null;
    }

    /**
     * Commands, portals and other causes pass through untouched.
     */
    private static boolean isPearlOrChorusTeleport(PlayerTeleportEvent.TeleportCause cause) {
        return cause == PlayerTeleportEvent.TeleportCause.ENDER_PEARL
                || cause == PlayerTeleportEvent.TeleportCause.CHORUS_FRUIT;
    }
}
