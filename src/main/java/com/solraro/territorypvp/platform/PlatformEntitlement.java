package com.solraro.territorypvp.platform;

/**
 * Extension point for platform-specific eligibility checks.
 */
public interface PlatformEntitlement {

    /**
     * Whether gameplay is allowed on this platform.
     *
     * @return {@code false} when a platform-specific rule denies gameplay
     */
    boolean allowsGameplay();
}
