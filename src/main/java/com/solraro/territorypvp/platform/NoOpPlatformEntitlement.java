package com.solraro.territorypvp.platform;

/**
 * Default implementation — no platform-specific checks.
 */
public final class NoOpPlatformEntitlement implements PlatformEntitlement {

    @Override
    public boolean allowsGameplay() {
        // Never denies gameplay, so every platform counts as eligible.
        return true;
    }
}
