/*
 * Loads and saves player point balances in game.player_points, one row per player keyed by
 * player_id, opening a separate connection for each call.
 */
package com.solraro.territorypvp.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.sql.DataSource;

public final class JdbcPointsRepository implements PointsRepository {

    private static final String SELECT_ALL = "SELECT player_id, points FROM game.player_points";

    /**
     * On a conflict only the points and the timestamp are replaced.
     */
    private static final String UPSERT =
            """
            INSERT INTO game.player_points (player_id, points, updated_at)
            VALUES (?, ?, now())
            ON CONFLICT (player_id) DO UPDATE SET
              points = EXCLUDED.points,
              updated_at = now()
            """;

    private final DataSource dataSource;

    public JdbcPointsRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public Map<UUID, Integer> loadAll() throws SQLException {
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(SELECT_ALL);
             ResultSet rs = ps.executeQuery()) {
            Map<UUID, Integer> out = new HashMap<>();
            while (rs.next()) {
                // Rows are keyed by the parsed player id, so a malformed id string throws and
                // aborts the load.
                out.put(UUID.fromString(rs.getString("player_id")), rs.getInt("points"));
            }
            return out;
        }
    }

    @Override
    public void upsert(UUID playerId, int points) throws SQLException {
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(UPSERT)) {
            ps.setObject(1, playerId);
            // Negative balances are clamped before writing; for example, -5 is stored as 0.
            ps.setInt(2, Math.max(0, points));
            ps.executeUpdate();
        }
    }
}
