/*
 * Points repository that persists nothing: loadAll returns an empty immutable map and upsert does
 * nothing.
 */
package com.solraro.territorypvp.persistence;

import java.sql.SQLException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

public final class NoOpPointsRepository implements PointsRepository {

    @Override
    public Map<UUID, Integer> loadAll() {
        return Collections.emptyMap();
    }

    @Override
    public void upsert(UUID playerId, int points) throws SQLException {
    }
}
