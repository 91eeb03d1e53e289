/*
 * Contract for loading every stored claim and saving claims one at a time or as an all-or-nothing
 * pair; JdbcClaimRepository and NoOpClaimRepository implement it.
 */
package com.solraro.territorypvp.persistence;

import java.sql.SQLException;
import java.util.List;

public interface ClaimRepository {

    List<StoredClaim> loadAll() throws SQLException;

    void upsert(StoredClaim claim) throws SQLException;

    /** Persists both rows in one SQL transaction. */
    void upsertTransaction(StoredClaim first, StoredClaim second) throws SQLException;
}
