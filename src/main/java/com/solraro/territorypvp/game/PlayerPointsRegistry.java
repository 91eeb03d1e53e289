/*
 * Keeps each player's point balance in a concurrent map, where a missing key reads as zero.
 * hydrateAll replaces the whole map with loaded rows. set, addAndGet and trySpend keep stored
 * balances at or above zero and remove an entry once it reaches zero. addAndGet and trySpend do
 * their read-modify-write inside compute, so concurrent updates to one player apply one after
 * another.
 */
package com.solraro.territorypvp.game;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** In-memory earned points per player; zero balances are not stored. */
public final class PlayerPointsRegistry {

    private final ConcurrentHashMap<UUID, Integer> pointsByPlayer = new ConcurrentHashMap<>();

    public void hydrateAll(Map<UUID, Integer> rows) {
        // Clearing first means any player missing from rows ends up with a balance of 0.
        pointsByPlayer.clear();
        pointsByPlayer.putAll(rows);
    }

    public int get(UUID playerId) {
        return pointsByPlayer.getOrDefault(playerId, 0);
    }

    public void set(UUID playerId, int points) {
        // Negative input clamps to 0, so set(id, -5) removes the entry.
        int v = Math.max(0, points);
        if (v == 0) {
            pointsByPlayer.remove(playerId);
        } else {
            pointsByPlayer.put(playerId, v);
        }
    }

    /**
     * The result clamps to 0, also for a player with no balance yet, and a zero balance removes
     * the entry.
     */
    public int addAndGet(UUID playerId, int delta) {
        // compute removes the mapping when the lambda returns null; e.g. old 3 and delta -5 give
        // max(0, -2) = 0, so the entry goes away and the method returns 0.
        Integer bal = pointsByPlayer.compute(playerId, (id, old) -> {
            int next = Math.max(0, (old != null ? old : 0) + delta);
            return next == 0 ? null : next;
        });
        return bal != null ? bal : 0;
    }

    public boolean trySpend(UUID playerId, int cost) {
        // A cost of zero or less succeeds without touching the balance.
        if (cost <= 0) {
            return true;
        }
        // A one-element array lets the lambda report success, since captured locals must be
        // effectively final.
        boolean[] ok = {false};
        pointsByPlayer.compute(
                playerId,
                (id, bal) -> {
                    int b = bal != null ? bal : 0;
                    if (b >= cost) {
                        ok[0] = true;
                        int next = b - cost;
                        return next == 0 ? null : next;
                    }
                    // Returning the old value unchanged leaves the entry as it was; e.g. balance 4
                    // and cost 5 keep 4 and return false.
                    return bal;
                });
        return ok[0];
    }
}
