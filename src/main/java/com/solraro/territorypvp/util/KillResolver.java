package com.solraro.territorypvp.util;

import java.util.Optional;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.entity.Projectile;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;

/**
 * Resolves which player is responsible for damage or a kill. When {@link Player#getKiller()} is
 * empty, falls back to {@link Player#getLastDamageCause()}.
 */
public final class KillResolver {

    private KillResolver() {
    }

    /**
     * Player/projectile source for a damage event, before death.
     */
    public static Optional<Player> damagingPlayer(Entity damager) {
        // Uses the same rule as the kill fallback: a direct player hit or a projectile shot by a
        // player.
        return attackerPlayer(damager);
    }

    /**
     * Resolves the killing player.
     *
     * @param victim player who died (after damage)
     * @return killing player, or empty for environmental / mob / projectile without a player shooter
     */
    public static Optional<Player> killerPlayer(Player victim) {
        // getKiller takes priority, and the last damage cause is used only when it is null.
        Player direct = victim.getKiller();
        if (direct != null) {
            return Optional.of(direct);
        }
        EntityDamageEvent last = victim.getLastDamageCause();
        // Only entity damage carries an attacker, so falls, fire and similar causes give empty.
        if (last instanceof EntityDamageByEntityEvent ede) {
            return attackerPlayer(ede.getDamager());
        }
        return Optional.empty();
    }

    private static Optional<Player> attackerPlayer(Entity damager) {
        if (damager instanceof Player attacker) {
            return Optional.of(attacker);
        }
        // A projectile counts only when a player shot it, so mob or dispenser shots give empty.
        if (damager instanceof Projectile proj
                && proj.getShooter() instanceof Player shooter) {
            return Optional.of(shooter);
        }
        return Optional.empty();
    }
}
