/*
 * Reads and writes game.claims over a DataSource, keeping one row per owner. The upsert keys on
 * owner_id, so saving a claim for an owner who already has one replaces its world key and bounds.
 * Each public method borrows its own connection and releases it through try-with-resources. The
 * private upsert and bind helpers are shared by the single write and the transactional pair.
 */
package com.solraro.territorypvp.persistence;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.sql.DataSource;

public final class JdbcClaimRepository implements ClaimRepository {

    private static final String SELECT_ALL =
            "SELECT owner_id, world_key, min_x, max_x, min_z, max_z, min_y, max_y FROM game.claims";

    /**
     * ON CONFLICT (owner_id) needs a unique constraint on that column. now() stamps updated_at on
     * both insert and update.
     */
    private static final String UPSERT = """
            INSERT INTO game.claims (owner_id, world_key, min_x, max_x, min_z, max_z, min_y, max_y, updated_at)
            VALUES (?, ?, ?, ?, ?, ?, ?, ?, now())
            ON CONFLICT (owner_id) DO UPDATE SET
              world_key = EXCLUDED.world_key,
              min_x = EXCLUDED.min_x,
              max_x = EXCLUDED.max_x,
              min_z = EXCLUDED.min_z,
              max_z = EXCLUDED.max_z,
              min_y = EXCLUDED.min_y,
              max_y = EXCLUDED.max_y,
              updated_at = now()
            """;

    private final DataSource dataSource;

    public JdbcClaimRepository(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public List<StoredClaim> loadAll() throws SQLException {
        // All three resources close automatically in reverse order. A malformed owner_id string
        // makes UUID.fromString throw, which aborts the whole load.
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(SELECT_ALL);
             ResultSet rs = ps.executeQuery()) {
            List<StoredClaim> out = new ArrayList<>();
            while (rs.next()) {
                out.add(new StoredClaim(
                        UUID.fromString(rs.getString("owner_id")),
                        rs.getString("world_key"),
                        rs.getInt("min_x"),
                        rs.getInt("max_x"),
                        rs.getInt("min_z"),
                        rs.getInt("max_z"),
                        rs.getInt("min_y"),
                        rs.getInt("max_y")));
            }
            return out;
        }
    }

    @Override
    public void upsert(StoredClaim claim) throws SQLException {
        try (Connection c = dataSource.getConnection()) {
            // This runs on the pool's auto-commit connection, so the single statement commits on
            // its own.
            upsert(c, claim);
        }
    }

    @Override
    public void upsertTransaction(StoredClaim first, StoredClaim second) throws SQLException {
        try (Connection c = dataSource.getConnection()) {
            // With auto-commit off, both upserts commit together or neither does. The finally
            // block hands the connection back to the pool in the auto-commit mode DataSources
            // sets.
            c.setAutoCommit(false);
            try {
                upsert(c, first);
                upsert(c, second);
                c.commit();
            } catch (SQLException ex) {
                // If rollback itself throws, that exception propagates instead of the original
                // one.
                c.rollback();
                throw ex;
            } finally {
                c.setAutoCommit(true);
            }
        }
    }

    /**
     * A fresh statement is prepared on the given connection for each claim, so both writes in a
     * transaction share one connection.
     */
    private static void upsert(Connection c, StoredClaim claim) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(UPSERT)) {
            bind(ps, claim);
            ps.executeUpdate();
        }
    }

    /**
     * Parameter positions must match the column order in UPSERT: owner, world, min/max X, min/max
     * Z, then min/max Y.
     */
    private static void bind(PreparedStatement ps, StoredClaim c) throws SQLException {
        ps.setObject(1, c.ownerId());
        ps.setString(2, c.worldKey());
        ps.setInt(3, c.minX());
        ps.setInt(4, c.maxX());
        ps.setInt(5, c.minZ());
        ps.setInt(6, c.maxZ());
        ps.setInt(7, c.minY());
        ps.setInt(8, c.maxY());
    }
}
