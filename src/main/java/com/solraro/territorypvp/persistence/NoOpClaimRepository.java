/*
 * Claim repository that persists nothing: loadAll returns an empty immutable list and both write
 * methods return without effect.
 */
package com.solraro.territorypvp.persistence;

import java.util.Collections;
import java.util.List;

public final class NoOpClaimRepository implements ClaimRepository {

    @Override
    public List<StoredClaim> loadAll() {
        return Collections.emptyList();
    }

    @Override
    public void upsert(StoredClaim claim) {
    }

    @Override
    public void upsertTransaction(StoredClaim first, StoredClaim second) {
    }
}
