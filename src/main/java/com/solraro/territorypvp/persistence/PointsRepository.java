/*
 * Contract for loading every player's point balance and saving one player's balance.
 */
package com.solraro.territorypvp.persistence;

import java.sql.SQLException;
import java.util.Map;
import java.util.UUID;

public interface PointsRepository {

    Map<UUID, Integer> loadAll() throws SQLException;

    void upsert(UUID playerId, int points) throws SQLException;
}
