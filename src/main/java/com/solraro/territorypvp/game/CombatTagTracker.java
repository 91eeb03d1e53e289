/*
 * Tracks pairs of players in combat, with each player's expiry time and a two-way link to the
 * opponent. Tagging clears any earlier pairing of either player before linking them to each other.
 * Expiry is checked lazily: isTagged clears an expired pair when asked, so getOpponent can still
 * return a link after its time has passed until then.
 */
package com.solraro.territorypvp.game;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

public final class CombatTagTracker {

    private final Map<UUID, Long> expiresAtMillis = new ConcurrentHashMap<>();
    private final Map<UUID, UUID> opponentOf = new ConcurrentHashMap<>();

    /**
     * Clearing first removes each player's old opponent link, so a third player is not left
     * pointing at someone now tagged with another. A duration of zero or less becomes 1
     * millisecond.
     */
    public void tagPlayers(long durationMillis, Player victim, Player attacker) {
        clear(victim.getUniqueId());
        clear(attacker.getUniqueId());

        long until = System.currentTimeMillis() + Math.max(1L, durationMillis);
        UUID vid = victim.getUniqueId();
        UUID aid = attacker.getUniqueId();

        expiresAtMillis.put(vid, until);
        expiresAtMillis.put(aid, until);
        opponentOf.put(vid, aid);
        opponentOf.put(aid, vid);
    }

    public boolean isTagged(UUID playerId) {
        Long until = expiresAtMillis.get(playerId);
        if (until == null) {
            return false;
        }
        if (System.currentTimeMillis() >= until) {
            clear(playerId);
            return false;
        }
        return true;
    }

    public UUID getOpponent(UUID playerId) {
        return opponentOf.get(playerId);
    }

    /**
     * Clearing one player always clears the opponent too, because tags are stored in pairs.
     */
    public void clear(UUID playerId) {
        UUID other = opponentOf.remove(playerId);
        expiresAtMillis.remove(playerId);
        if (other != null) {
            opponentOf.remove(other);
            expiresAtMillis.remove(other);
        }
    }
}
