/*
 * Builds a HikariCP connection pool from the JDBC URL, credentials and pool size in
 * TerritorySettings, with a fixed pool name and auto-commit on.
 */
package com.solraro.territorypvp.persistence;

import com.solraro.territorypvp.config.TerritorySettings;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

public final class DataSources {

    private DataSources() {
    }

    public static HikariDataSource createPool(TerritorySettings settings) {
        HikariConfig hc = new HikariConfig();
        hc.setJdbcUrl(settings.jdbcUrl());
        hc.setUsername(settings.jdbcUsername());
        hc.setPassword(settings.jdbcPassword());
        hc.setMaximumPoolSize(settings.jdbcPoolSize());
        hc.setPoolName("TerritoryPvP");
        // Auto-commit is the default for pooled connections, which is why
        // JdbcClaimRepository.upsertTransaction turns it off and back on around its two writes.
        hc.setAutoCommit(true);
        return new HikariDataSource(hc);
    }
}
