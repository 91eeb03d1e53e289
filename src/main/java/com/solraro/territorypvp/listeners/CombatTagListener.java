/*
 * Tags both players whenever one player damages another in game worlds, through
 * CombatTagTracker.tagPlayers, and sends them throttled chat notices. On quit, a tagged player who
 * is not in creative or spectator mode is killed when punish-logout is on. The kill is credited to
 * the recorded opponent if that opponent is online. Tracker state and notice timestamps are
 * cleared afterwards on every path. CombatClaimEnterListener reads the same tag through the
 * tracker.
 */
package com.solraro.territorypvp.listeners;

import com.solraro.territorypvp.TerritoryPvpPlugin;
import com.solraro.territorypvp.config.TerritorySettings;
import com.solraro.territorypvp.game.CombatTagTracker;
import com.solraro.territorypvp.util.KillResolver;
import com.solraro.territorypvp.util.Messaging;

import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/**
 * Marks players as “in combat” when they damage each other, with logout = death semantics.
 */
public final class CombatTagListener implements Listener {

    private final TerritoryPvpPlugin plugin;
    /**
     * Time of the last tag notice per player, used for the 3-second throttle.
     */
    private final ConcurrentHashMap<UUID, Long> lastNotifyMillis = new ConcurrentHashMap<>();

    public CombatTagListener(TerritoryPvpPlugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "plugin");
    }

    /**
     * MONITOR with ignoreCancelled tags only for damage that actually went through after other
     * listeners ran.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void onPlayerDamage(EntityDamageByEntityEvent event) {
        if (!plugin.getConfig().getBoolean("gameplay.combat-tag.enabled", true)) {
            return;
        }
        if (!(event.getEntity() instanceof Player victim)) {
            return;
        }
        // Only damage that KillResolver ties to a player tags anyone.
        Optional<Player> attackerOpt = KillResolver.damagingPlayer(event.getDamager());
        if (attackerOpt.isEmpty()) {
            return;
        }
        Player attacker = attackerOpt.get();
        // Self-inflicted damage does not tag.
        if (attacker.getUniqueId().equals(victim.getUniqueId())) {
            return;
        }

        TerritorySettings settings = plugin.getTerritorySettings();
        if (!settings.isWorldGame(victim.getWorld()) || !settings.isWorldGame(attacker.getWorld())) {
            return;
        }

        // Clamped to at least 1 second, so a config value of 0 or less gives 1000 ms and the
        // default 45 gives 45000 ms. Multiplying by 1000L keeps the math in long.
        int seconds = Math.max(1, plugin.getConfig().getInt("gameplay.combat-tag.duration-seconds", 45));
        long durationMs = seconds * 1000L;
        plugin.getCombatTagTracker().tagPlayers(durationMs, victim, attacker);

        maybeNotifyTagged(victim);
        maybeNotifyTagged(attacker);
    }

    private void maybeNotifyTagged(Player player) {
        long now = System.currentTimeMillis();
        UUID id = player.getUniqueId();
        Long prev = lastNotifyMillis.get(id);
        // tagPlayers runs on every hit, but a player hit once per second sees this notice at most
        // every 3 seconds.
        if (prev != null && now - prev < 3000L) {
            return;
        }
        lastNotifyMillis.put(id, now);
        // The duration is re-read with the same clamp, so the notice matches the duration just
        // applied.
        int seconds = Math.max(1, plugin.getConfig().getInt("gameplay.combat-tag.duration-seconds", 45));
        Messaging.send(
                player,
                plugin.getConfig().getString(
                                "messages.combat-tag-applied",
                                "&cCombat tag: &f%seconds%s &cbefore you can enter &fyour &cclaim.")
                        .replace("%seconds%", Integer.toString(seconds)));
        if (plugin.getConfig().getBoolean("gameplay.combat-tag.punish-logout", true)) {
            Messaging.send(
                    player,
                    plugin.getConfig().getString(
                            "messages.combat-tag-logout-warning",
                            "&8Logging out while tagged &fcounts as a death &8— your opponent gets kill credit."));
        }
    }

    /**
     * Runs first on quit: optionally treats logging out while combat tagged as a death credited to the opponent.
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void onQuit(PlayerQuitEvent event) {
        // LOWEST makes this run before other quit handlers, such as CombatClaimEnterListener's
        // MONITOR cleanup, while the player is still fully present.
        Player player = event.getPlayer();
        CombatTagTracker tracker = plugin.getCombatTagTracker();
        UUID id = player.getUniqueId();

        // Even when the feature is off, leftover tag and notice state is cleared.
        if (!plugin.getConfig().getBoolean("gameplay.combat-tag.enabled", true)) {
            tracker.clear(id);
            lastNotifyMillis.remove(id);
            return;
        }

        boolean tagged = tracker.isTagged(id);
        // The opponent is read now because clear at the end drops it.
        UUID opponentId = tracker.getOpponent(id);

        if (tagged && plugin.getConfig().getBoolean("gameplay.combat-tag.punish-logout", true) && shouldPunishLogout(player)) {
            Player opponent = opponentId != null ? Bukkit.getPlayer(opponentId) : null;
            // An opponent who is offline gets no credit, and the player dies with no attacker.
            boolean credited = opponent != null && opponent.isOnline();

            try {
                if (credited) {
                    // The amount is far above any health value. Passing the opponent as the damage
                    // source attributes the death to them.
                    player.damage(1_000_000D, opponent);
                } else {
                    player.damage(1_000_000D);
                }
            } catch (Throwable t) {
                // This fallback kills without naming a killer, but the credited message below is
                // still sent when credited is true.
                player.setHealth(0D);
            }

            if (credited) {
                Messaging.send(
                        opponent,
                        plugin.getConfig().getString(
                                "messages.combat-log-opponent-credited",
                                "&aYour opponent logged out during combat — kill credited."));
            }
        }

        // Runs on every enabled path, punished or not, so the tag never outlives the session.
        tracker.clear(id);
        lastNotifyMillis.remove(id);
    }

    private static boolean shouldPunishLogout(Player player) {
        GameMode gm = player.getGameMode();
        if (gm == GameMode.CREATIVE || gm == GameMode.SPECTATOR) {
            return false;
        }
        if (player.hasMetadata("NPC")) {
            return false;
        }
        // A player who is already dead is not damaged again.
        return player.getHealth() > 0D && !player.isDead();
    }
}
