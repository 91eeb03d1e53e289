/*
 * Drives the plugin's enable, disable and reload through Harness and the server's console. After
 * each step it checks the log lines, the scheduler's count of active tasks and the state the
 * plugin exposes.
 */
package com.solraro.territorypvp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Jobs 1 and 3: enable, disable and reload. */
class LifecycleTest {

    @Test
    void enableWritesConfigRegistersEverythingAndDisableStopsTimers(@TempDir Path dir) throws Exception {
        Harness h = new Harness(dir);
        assertTrue(Files.exists(dir.resolve("plugins/TerritoryPvP/config.yml")));
        assertTrue(h.server.printed().contains("[INFO] [TerritoryPvP] Claim & Conquer v1.0.0 enabled."));
        // One task is active right after enable; the message names it the gear sweep.
        assertEquals(1, h.server.getScheduler().activeTasks(), "gear sweep");
        h.run("join Alice", "Alice /claim boundary");
        // Showing a claim boundary starts a second task, the preview, alongside the sweep.
        assertEquals(2, h.server.getScheduler().activeTasks(), "sweep and preview");
        assertTrue(h.server.dispatchCommand(h.player("Alice"), "tpvp"));

        // close shuts the server down, which disables the plugin. After that no task may remain
        // and the claim store getter returns null.
        h.close();
        assertTrue(h.server.printed().contains("[INFO] [TerritoryPvP] Claim & Conquer disabled."));
        assertEquals(0, h.server.getScheduler().activeTasks());
        assertEquals(null, h.plugin.getClaimStore());
    }

    @Test
    void enableOnAFreshServerWritesTheBundledConfig(@TempDir Path dir) throws Exception {
        org.bukkit.Server server = new org.bukkit.Server(dir.toFile());
        // No Harness is used here, so nothing writes config.yml beforehand. The file read below
        // must be the bundled copy that the plugin writes on enable.
        server.loadPlugin(getClass().getClassLoader());
        assertTrue(Files.readString(dir.resolve("plugins/TerritoryPvP/config.yml")).contains("shrink-blocks-per-side: 16"));
        server.shutdown();
    }

    @Test
    void reloadRereadsSettingsGearLimitsAndDisplayName(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice");
            Path config = dir.resolve("plugins/TerritoryPvP/config.yml");
            // The gear-limit edit matches the section header together with its enabled line, so
            // only that flag flips and not other enabled: true keys.
            Files.writeString(config, Files.readString(config)
                    .replace("Claim & Conquer", "Realm")
                    .replace("  territory-gear-limits:\n    enabled: true", "  territory-gear-limits:\n    enabled: false")
                    .replace("points-per-kill: 5", "points-per-kill: 9"));
            // The reply to the reload and the tier command both have to reflect the rewritten
            // file.
            h.run("tpvp reload", "Alice /claim tier");
            assertTrue(h.lastConsole().startsWith("Realm config reloaded."), h.lastConsole());
            assertEquals("Territory gear limits are disabled in config.yml.", h.last("Alice"));
            assertEquals(9, h.plugin.getTerritorySettings().pointsPerKill());
        }
    }
}
