/*
 * Wires the territory PvP plugin together on enable. It loads settings and gear limits, then
 * builds the in-memory claim store, combat tracker, region service and points registry. It uses
 * JDBC repositories when persistence is configured and no-op ones otherwise. With a database,
 * stored claims and points are loaded before any listener or command is registered, so handlers
 * start with populated state. Later changes reach the database only through the schedulePersist
 * methods, which snapshot values on the calling thread and upsert them on an async task. onDisable
 * cancels previews and the sweep task, closes the pool and nulls its references, so the getters
 * return null afterwards.
 */
package com.solraro.territorypvp;

import com.solraro.territorypvp.command.ClaimBoundaryPreview;
import com.solraro.territorypvp.command.ClaimCommand;
import com.solraro.territorypvp.command.TerritoryAdminCommand;
import com.solraro.territorypvp.config.TerritoryGearLimits;
import com.solraro.territorypvp.config.TerritorySettings;
import com.solraro.territorypvp.game.ChunkClaims;
import com.solraro.territorypvp.game.Claim;
import com.solraro.territorypvp.game.ClaimStore;
import com.solraro.territorypvp.game.CombatTagTracker;
import com.solraro.territorypvp.game.PlayerPointsRegistry;
import com.solraro.territorypvp.game.RegionService;
import com.solraro.territorypvp.listeners.ClaimEnvironmentListener;
import com.solraro.territorypvp.listeners.ClaimMoveListener;
import com.solraro.territorypvp.listeners.CombatClaimEnterListener;
import com.solraro.territorypvp.listeners.CombatTagListener;
import com.solraro.territorypvp.listeners.GameListeners;
import com.solraro.territorypvp.listeners.GearLimitListener;
import com.solraro.territorypvp.listeners.GoldenHoeChunkListener;
import com.solraro.territorypvp.persistence.ClaimRepository;
import com.solraro.territorypvp.persistence.DataSources;
import com.solraro.territorypvp.persistence.JdbcClaimRepository;
import com.solraro.territorypvp.persistence.JdbcPointsRepository;
import com.solraro.territorypvp.persistence.NoOpClaimRepository;
import com.solraro.territorypvp.persistence.NoOpPointsRepository;
import com.solraro.territorypvp.persistence.PointsRepository;
import com.solraro.territorypvp.persistence.StoredClaim;
import com.solraro.territorypvp.platform.NoOpPlatformEntitlement;
import com.solraro.territorypvp.platform.PlatformEntitlement;
import com.solraro.territorypvp.util.Messaging;
import com.solraro.territorypvp.util.WorldMapper;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.SQLException;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

/**
 * <p>Entry Point: loads configuration, optionally connects to PostgreSQL, registers
 * commands and listeners, and manages the lifecycle of all plugin systems.</p>
 *
 * <p>Storage strategy:</p>
 * <ol>
 *   <li>In-memory {@link ClaimStore} + {@link PlayerPointsRegistry} is the source of truth at runtime.</li>
 *   <li>Postgres (optional) loads existing rows on enable and persists changes through Bukkit async tasks;
 *       if the database cannot be started the plugin disables itself.</li>
 *   <li>If persistence is not configured, the plugin runs with no-op repositories
 *       (data only lives until restart).</li>
 * </ol>
 */
public final class TerritoryPvpPlugin extends JavaPlugin {

    /**
     * Replaced on each config reload; every schedulePersist call reads persistenceConfigured()
     * from the current instance, while the repositories chosen at enable stay in place.
     */
    private TerritorySettings territorySettings;

    private TerritoryGearLimits territoryGearLimits;
    private ClaimStore claimStore;
    private CombatTagTracker combatTagTracker;
    private ClaimRepository claimRepository;
    private PointsRepository pointsRepository;
    private PlayerPointsRegistry playerPointsRegistry;
    private RegionService regionService;
    /**
     * Set only when persistence is configured and pool creation succeeds; closed both on a failed
     * enable and in onDisable.
     */
    private HikariDataSource dataSource;

    private PlatformEntitlement platformEntitlement;

    private BukkitTask gearLimitSweepTask;

    @Override
    public void onEnable() {
        // saveDefaultConfig only writes the bundled config when none exists; reloadConfig makes
        // getConfig reflect the file on disk before any settings are read from it.
        saveDefaultConfig();
        reloadConfig();

        this.territorySettings = TerritorySettings.load(this);
        this.territoryGearLimits = TerritoryGearLimits.load(getConfig());
        this.claimStore = new ClaimStore();
        this.combatTagTracker = new CombatTagTracker();
        // RegionService gets the same ClaimStore instance, so claims hydrated below are visible to
        // it.
        this.regionService = new RegionService(claimStore);
        this.playerPointsRegistry = new PlayerPointsRegistry();

        if (territorySettings.persistenceConfigured()) {
            try {
                this.dataSource = DataSources.createPool(territorySettings);
                this.claimRepository = new JdbcClaimRepository(dataSource);
                this.pointsRepository = new JdbcPointsRepository(dataSource);
                // Claims load before points; a failure in pool creation or in either load lands in
                // the catch below.
                hydrateClaimsFromDb();
                hydratePointsFromDb();
                getLogger().info("Postgres persistence enabled; claims loaded: " + claimStore.size());
            } catch (Exception e) {
                // On failure the pool is closed, both repositories are cleared and the plugin
                // disables itself; the return skips listener, task and command registration.
                getLogger().log(Level.SEVERE, "Failed to connect or load claims — disabling plugin.", e);
                if (dataSource != null) {
                    dataSource.close();
                    dataSource = null;
                }
                claimRepository = null;
                pointsRepository = null;
                setEnabled(false);
                return;
            }
        } else {
            // No-op repositories are used in place of JDBC ones, so the repository getters still
            // return objects, but nothing outlives a restart.
            this.claimRepository = new NoOpClaimRepository();
            this.pointsRepository = new NoOpPointsRepository();
            getLogger().info("Database persistence disabled or incomplete config — running in-memory only (set database.enabled=true and JDBC env/config).");
            getLogger().info("Claims loaded: " + claimStore.size());
        }

        boolean platformEnabled = getConfig().getBoolean("platform.enabled", false);
        // The no-op entitlement is assigned whatever platform.enabled says; the flag only changes
        // the log output.
        this.platformEntitlement = new NoOpPlatformEntitlement();
        if (!platformEnabled) {
            getLogger().info("Platform integration disabled (config platform.enabled=false).");
        }

        getLogger().info(pluginDisplayName() + " v" + getPluginMeta().getVersion() + " enabled.");

        getServer().getPluginManager().registerEvents(new GameListeners(this), this);
        getServer().getPluginManager().registerEvents(new ClaimMoveListener(this), this);
        getServer().getPluginManager().registerEvents(new ClaimEnvironmentListener(this), this);
        getServer().getPluginManager().registerEvents(new CombatTagListener(this), this);
        getServer().getPluginManager().registerEvents(new CombatClaimEnterListener(this), this);
        getServer().getPluginManager().registerEvents(new GoldenHoeChunkListener(this), this);
        GearLimitListener gearListener = new GearLimitListener(this);
        getServer().getPluginManager().registerEvents(gearListener, this);
        // Runs enforceOnline on the main thread every 100 ticks (5 seconds at 20 ticks per
        // second), first after 100 ticks; the handle is kept so onDisable can cancel it.
        this.gearLimitSweepTask = getServer().getScheduler().runTaskTimer(this,
                gearListener::enforceOnline, 100L, 100L);

        ClaimCommand claimCommands = new ClaimCommand(this);
        // getCommand returns null when the command is not declared in plugin.yml; enable continues
        // with only a warning.
        PluginCommand claimCmd = getCommand("claim");
        if (claimCmd != null) {
            claimCmd.setExecutor(claimCommands);
            claimCmd.setTabCompleter(claimCommands);
        } else {
            getLogger().warning("Command 'claim' missing from plugin.yml — boundary preview unavailable.");
        }

        TerritoryAdminCommand admin = new TerritoryAdminCommand(this);
        PluginCommand tpvpCmd = getCommand("tpvp");
        if (tpvpCmd != null) {
            tpvpCmd.setExecutor(admin);
            tpvpCmd.setTabCompleter(admin);
        } else {
            getLogger().warning("Command 'tpvp' missing from plugin.yml — admin commands unavailable.");
        }
    }

    /**
     * Rows whose world key does not resolve are skipped with a warning and left in the database.
     * Each resolved claim is snapped outward to the chunk grid before it enters the store; if
     * snapping changed it, the aligned version is written back asynchronously so the next load
     * matches the store.
     */
    private void hydrateClaimsFromDb() throws SQLException {
        for (StoredClaim row : claimRepository.loadAll()) {
            WorldMapper.resolve(getServer(), row.worldKey()).ifPresentOrElse(world -> {
                Claim raw = row.toClaim(world);
                Claim aligned = ChunkClaims.snapOutwardToChunkGrid(raw);
                claimStore.putClaim(aligned);
                if (!aligned.equals(raw)) {
                    schedulePersistClaim(aligned);
                    getLogger().info(
                            "Realigned claim from DB to chunk grid (owner " + aligned.ownerId() + ") — persisted.");
                }
            }, () -> getLogger().warning(
                    "Skipping claim row for unknown world " + row.worldKey() + " owner=" + row.ownerId()));
        }
    }

    private void hydratePointsFromDb() throws SQLException {
        playerPointsRegistry.hydrateAll(pointsRepository.loadAll());
    }

    /**
     * The StoredClaim row is built on the calling thread, so the async task writes the claim as it
     * was at call time. Failures are only logged, not retried; the in-memory store stays
     * authoritative.
     */
    public void schedulePersistClaim(Claim claim) {
        if (!territorySettings.persistenceConfigured()) {
            return;
        }
        StoredClaim row = StoredClaim.fromClaim(claim);
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                claimRepository.upsert(row);
            } catch (SQLException e) {
                getLogger().log(Level.SEVERE, "Async claim upsert failed for " + claim.ownerId(), e);
            }
        });
    }

    public void schedulePersistPoints(UUID playerId) {
        if (!territorySettings.persistenceConfigured()) {
            return;
        }
        // The balance is read here on the calling thread, not inside the async task.
        int bal = playerPointsRegistry.get(playerId);
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                pointsRepository.upsert(playerId, bal);
            } catch (SQLException e) {
                getLogger().log(Level.SEVERE, "Async points upsert failed for " + playerId, e);
            }
        });
    }

    /**
     * Both upserts run in one async task as two separate statements; if the claim upsert throws,
     * the points upsert is skipped and a single error is logged.
     */
    public void schedulePersistClaimAndPoints(Claim claim, UUID ownerId) {
        if (!territorySettings.persistenceConfigured()) {
            return;
        }
        StoredClaim row = StoredClaim.fromClaim(claim);
        int bal = playerPointsRegistry.get(ownerId);
        getServer().getScheduler().runTaskAsynchronously(this, () -> {
            try {
                claimRepository.upsert(row);
                pointsRepository.upsert(ownerId, bal);
            } catch (SQLException e) {
                getLogger().log(Level.SEVERE, "Async claim+points upsert failed for " + ownerId, e);
            }
        });
    }

    /**
     * Reloads plugin configuration from disk; does not close or rebuild the JDBC pool ({@code database.*} stays on the
     * live connection until restart).
     */
    public void reloadTerritoryConfig(CommandSender notifier) {
        // Rereads the file before both loads. The pool, repositories, stores and listeners stay as
        // they are; only settings and gear limits are replaced.
        reloadConfig();
        this.territorySettings = TerritorySettings.load(this);

        this.territoryGearLimits = TerritoryGearLimits.load(getConfig());
        getLogger().info(pluginDisplayName() + " configuration reloaded from disk.");
        if (notifier != null) {
            // A missing messages.reload-success key falls back to the default text; %plugin% is
            // replaced with the display name. A null notifier gets only the log line.
            String raw = getConfig().getString(
                            "messages.reload-success",
                            "&a%plugin% &7config reloaded. &8(JDBC pool unchanged — restart to apply database URL or credentials.)")
                    .replace("%plugin%", pluginDisplayName());
            Messaging.send(notifier, raw);
        }
    }

    @Override
    public void onDisable() {
        getLogger().info(pluginDisplayName() + " disabled.");
        // Clears the static map of preview tasks as well as cancelling them.
        ClaimBoundaryPreview.cancelAll();
        if (gearLimitSweepTask != null) {
            gearLimitSweepTask.cancel();
            gearLimitSweepTask = null;
        }
        if (dataSource != null) {
            dataSource.close();
            dataSource = null;
        }
        claimStore = null;
        claimRepository = null;
        pointsRepository = null;
        playerPointsRegistry = null;
        regionService = null;
        combatTagTracker = null;
        territoryGearLimits = null;
        territorySettings = null;

        platformEntitlement = null;
    }

    public TerritorySettings getTerritorySettings() {
        return territorySettings;
    }

    /** Server-facing plugin display name ({@code plugin.display-name} in config). */
    public String pluginDisplayName() {
        // A missing or blank plugin.display-name falls back to "Claim & Conquer"; anything else is
        // trimmed, e.g. "  Realm " becomes "Realm".
        String raw = getConfig().getString("plugin.display-name");
        if (raw == null || raw.isBlank()) {
            return "Claim & Conquer";
        }
        return raw.trim();
    }

    public TerritoryGearLimits getTerritoryGearLimits() {
        return territoryGearLimits;
    }

    public CombatTagTracker getCombatTagTracker() {
        return combatTagTracker;
    }

    public ClaimStore getClaimStore() {
        return claimStore;
    }

    public ClaimRepository getClaimRepository() {
        return claimRepository;
    }

    public PointsRepository getPointsRepository() {
        return pointsRepository;
    }

    public PlayerPointsRegistry getPlayerPointsRegistry() {
        return playerPointsRegistry;
    }

    public RegionService getRegionService() {
        return regionService;
    }

    public PlatformEntitlement getPlatformEntitlement() {
        return platformEntitlement;
    }
}
