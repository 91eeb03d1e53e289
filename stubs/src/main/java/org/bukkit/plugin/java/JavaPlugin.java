// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.plugin.java;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;

/** Base of the plugin's main class; the server calls init, then setEnabled. */
public abstract class JavaPlugin {
    private Server server;
    private PluginMeta meta;
    private File dataFolder;
    private Logger logger;
    private FileConfiguration config;
    private boolean enabled;

    /** Stand-in: what the server's plugin loader hands the plugin. */
    public final void init(Server server, PluginMeta meta, File dataFolder, Logger logger) {
        this.server = server;
        this.meta = meta;
        this.dataFolder = dataFolder;
        this.logger = logger;
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public PluginMeta getPluginMeta() {
        return meta;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public PluginCommand getCommand(String name) {
        return server.getCommand(name);
    }

    /** Writes the bundled config.yml into the data folder unless a file is there. */
    public void saveDefaultConfig() {
        File file = new File(dataFolder, "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            Files.createDirectories(dataFolder.toPath());
            Files.copy(in, file.toPath());
        } catch (IOException | NullPointerException e) {
            logger.log(Level.SEVERE, "Could not save config.yml", e);
        }
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Rereads config.yml from disk, with the bundled one as defaults. */
    public void reloadConfig() {
        ConfigurationSection defaults = null;
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("config.yml")) {
            defaults = new ConfigurationSection(FileConfiguration.parse(in), null);
            File file = new File(dataFolder, "config.yml");
            config = new FileConfiguration(
                    file.exists() ? FileConfiguration.parse(Files.newInputStream(file.toPath())) : null, defaults);
        } catch (IOException | RuntimeException e) {
            logger.log(Level.SEVERE, "Cannot load config.yml", e);
            config = new FileConfiguration(null, defaults);
        }
    }
}
