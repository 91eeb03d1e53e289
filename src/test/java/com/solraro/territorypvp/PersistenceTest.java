/*
 * Checks the PostgreSQL store end to end. Before each test the game schema is dropped and rebuilt
 * from schema.sql, then the plugin starts through Harness with its database section switched on.
 * Rows are read back with plain JDBC, mostly after the plugin has shut down. The cases cover a
 * restart round trip, widening of off-grid rows on load, writes after a purchase and after a kill,
 * negative balances stored as zero, and the plugin disabling itself when the database is out of
 * reach.
 */
package com.solraro.territorypvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solraro.territorypvp.game.Claim;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.UUID;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Job 2 against a real PostgreSQL with the shipped schema.sql. The database is set by
 * TPVP_TEST_JDBC_URL, TPVP_TEST_DB_USER and TPVP_TEST_DB_PASSWORD (see README); these tests fail
 * when it can't be reached.
 */
class PersistenceTest {
    /**
     * These are read once when the class loads; env falls back to the default when the variable is
     * unset or blank.
     */
    private static final String URL = env("TPVP_TEST_JDBC_URL", "jdbc:postgresql://localhost:5432/territorypvp_test");
    private static final String USER = env("TPVP_TEST_DB_USER", "territorypvp");
    private static final String PASSWORD = env("TPVP_TEST_DB_PASSWORD", "territorypvp");

    @TempDir
    Path dir;

    private static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isBlank() ? fallback : v;
    }

    /**
     * Returns one edit pair for Harness: the exact disabled database block of the shipped
     * config.yml and its enabled replacement. Harness asserts that the first text is present, so a
     * layout change in that block fails every test at construction.
     */
    private static String[] database(String url) {
        return new String[] {"  enabled: false\n  jdbc-url: \"\"\n  username: \"\"\n  password: \"\"",
            "  enabled: true\n  jdbc-url: \"" + url + "\"\n  username: \"" + USER + "\"\n  password: \"" + PASSWORD + "\""};
    }

    private Harness start() throws Exception {
        return new Harness(dir, database(URL));
    }

    /**
     * Opens a new connection per call and binds values by position, starting at index 1.
     * Statements with no result set, such as DDL or INSERT, return null. Otherwise cells are
     * joined with commas within a row and rows with semicolons, so rows (a,b) and (c,d) give
     * a,b;c,d.
     */
    private static String sql(String query, Object... values) throws SQLException {
        try (Connection c = DriverManager.getConnection(URL, USER, PASSWORD); PreparedStatement st = c.prepareStatement(query)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            if (!st.execute()) {
                return null;
            }
            ResultSet rs = st.getResultSet();
            StringBuilder out = new StringBuilder();
            while (rs.next()) {
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    // A row's first cell gets a semicolon only when text is already written, so
                    // the first row starts bare; a SQL NULL cell is appended as the text null.
                    out.append(i > 1 ? "," : out.length() > 0 ? ";" : "").append(rs.getString(i));
                }
            }
            return out.toString();
        }
    }

    /**
     * An owner with no row yields an empty string rather than null.
     */
    private static String row(UUID owner) throws SQLException {
        return sql("SELECT world_key, min_x, max_x, min_z, max_z FROM game.claims WHERE owner_id = ?", owner);
    }

    /**
     * Formats an in-memory claim in the same column order as the query above, with the world key
     * fixed, so the two can be compared as strings.
     */
    private static String row(Claim c) {
        return "minecraft:world," + c.minX() + "," + c.maxX() + "," + c.minZ() + "," + c.maxZ();
    }

    @BeforeEach
    void freshSchema() throws Exception {
        // CASCADE drops the tables along with the schema, including any constraint an earlier test
        // added, such as the width check in the kill test.
        sql("DROP SCHEMA IF EXISTS game CASCADE");
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("schema.sql")) {
            sql(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void claimsAndPointsComeBackAfterARestart() throws Exception {
        Claim claim;
        try (Harness h = start()) {
            h.run("join Alice", "tpvp admin setpoints Alice 4");
            claim = h.claim("Alice");
        }
        assertEquals(row(claim), row(claim.ownerId()));
        // The excluded pid is this query's own connection; any other session of the same user
        // would be a pool connection left open after disable.
        assertEquals("0", sql("SELECT count(*) FROM pg_stat_activity WHERE usename = current_user AND pid <> pg_backend_pid()"),
                "the pool is closed on disable");
        try (Harness h = start()) {
            assertEquals(row(claim), row(h.plugin.getClaimStore().getClaim(claim.ownerId()).orElseThrow()));
            assertEquals(4, h.plugin.getPlayerPointsRegistry().get(claim.ownerId()));
            assertTrue(h.server.printed().contains("[INFO] [TerritoryPvP] Postgres persistence enabled; claims loaded: 1"));
        }
    }

    @Test
    void loadWidensOffGridRowsAndSkipsUnknownWorlds() throws Exception {
        UUID offGrid = UUID.randomUUID();
        UUID moon = UUID.randomUUID();
        sql("INSERT INTO game.claims (owner_id, world_key, min_x, max_x, min_z, max_z, min_y, max_y) VALUES "
                + "(?, 'minecraft:world', 5, 20, -3, 7, 0, 100), (?, 'minecraft:moon', 0, 15, 0, 15, 0, 100)", offGrid, moon);
        try (Harness h = start()) {
            Claim c = h.plugin.getClaimStore().getClaim(offGrid).orElseThrow();
            // Worked: x 5..20 lies in chunks 0 and 1, so it widens to 0..31; z -3..7 lies in
            // chunks -1 and 0, so it widens to -16..15.
            assertEquals(row(c), "minecraft:world,0,31,-16,15");
            assertTrue(h.plugin.getClaimStore().getClaim(moon).isEmpty());
            assertTrue(h.server.printed().contains("[WARNING] [TerritoryPvP] Skipping claim row for unknown world "
                    + "minecraft:moon owner=" + moon));
        }
        // After shutdown the table holds the widened bounds, while the row for the unknown world
        // stays as inserted.
        assertEquals("minecraft:world,0,31,-16,15", row(offGrid));
        assertEquals("minecraft:moon,0,15,0,15", row(moon));
    }

    @Test
    void goldenHoePurchaseWritesClaimAndBalance() throws Exception {
        Claim claim;
        try (Harness h = start()) {
            h.run("join Alice", "give Alice golden_hoe", "tpvp admin setpoints Alice 10");
            Claim a = h.claim("Alice");
            // Clicks one block past the claim's largest x, on its smallest z, which is a point in
            // the chunk column just outside the claim.
            h.run("click Alice " + (a.maxX() + 1) + " 64 " + a.minZ());
            claim = h.claim("Alice");
            assertEquals("4x3", Harness.chunks(claim));
        }
        assertEquals(row(claim), row(claim.ownerId()));
        // The balance falls from 10 to 7, so the purchase cost 3 points, and that value is stored.
        assertEquals("7", sql("SELECT points FROM game.player_points WHERE player_id = ?", claim.ownerId()));
    }

    @Test
    void killWritesBothClaimsInOneTransaction() throws Exception {
        try (Harness h = start()) {
            h.run("join Alice", "join Bob", "join Carol", "kill Alice Bob");
            // drain runs the queued scheduler tasks, so the database writes have finished before
            // the rows are read.
            h.server.getScheduler().drain();
            assertEquals(row(h.claim("Alice")), row(h.player("Alice").getUniqueId()));
            assertEquals(row(h.claim("Bob")), row(h.player("Bob").getUniqueId()));

            // Carol's shrunk row breaks a width check on rows written from now on, so Alice's grown row
            // is rolled back too.
            Claim alice = h.claim("Alice");
            Claim carol = h.claim("Carol");
            // NOT VALID leaves existing rows unchecked, so the constraint only rejects rows
            // written from here on.
            sql("ALTER TABLE game.claims ADD CONSTRAINT wide_claims CHECK (max_x - min_x > 20) NOT VALID");
            h.run("kill Alice Carol");
            h.server.getScheduler().drain();
            // In memory the killer's claim still grows, while the stored rows below keep their
            // pre-kill bounds.
            assertEquals("7x7", Harness.chunks(h.claim("Alice")));
            assertEquals(row(alice), row(alice.ownerId()));
            assertEquals(row(carol), row(carol.ownerId()));
            // The balance write is not part of the failed claim transaction, so it still lands as
            // 10.
            assertEquals("10", sql("SELECT points FROM game.player_points WHERE player_id = ?", alice.ownerId()));
            assertTrue(h.server.printed().stream().anyMatch(l -> l.startsWith("[SEVERE] [TerritoryPvP] Async claim transaction failed")));
        }
    }

    @Test
    void negativeBalanceIsStoredAsZero() throws Exception {
        UUID id = UUID.randomUUID();
        try (Harness h = start()) {
            h.plugin.getPointsRepository().upsert(id, -5);
        }
        assertEquals("0", sql("SELECT points FROM game.player_points WHERE player_id = ?", id));
    }

    @Test
    void unreachableDatabaseDisablesThePlugin() throws Exception {
        // The plugin can't connect to this URL, so enable fails, as the SEVERE line confirms.
        try (Harness h = new Harness(dir, database("jdbc:postgresql://localhost:1/none"))) {
            assertFalse(h.plugin.isEnabled());
            assertTrue(h.server.printed().stream().anyMatch(
                    l -> l.startsWith("[SEVERE] [TerritoryPvP] Failed to connect or load claims — disabling plugin.")));
            h.run("join Alice");
            // With the plugin disabled its commands are no longer handled, so dispatch returns
            // false and the player is sent nothing.
            assertFalse(h.server.dispatchCommand(h.player("Alice"), "claim info"));
            assertFalse(h.server.dispatchCommand(h.player("Alice"), "tpvp"));
            assertEquals(0, h.server.getScheduler().activeTasks());
            assertTrue(h.said("Alice").isEmpty());
        }
    }
}
