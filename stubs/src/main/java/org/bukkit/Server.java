// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * The stand-in server: two flat worlds ("world" and "world_nether") with a vanilla-size border,
 * the players who joined, one plugin loaded from plugin.yml, its commands and permission
 * defaults, events and a tick-driven scheduler. Everything a player or admin would see is printed
 * and kept in {@link #printed()}.
 */
public final class Server {
    private final File folder;
    private final Map<String, World> worlds = new LinkedHashMap<>();
    private final Map<String, Player> players = new ConcurrentHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<World, Long> particlesSeen = new HashMap<>();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private JavaPlugin plugin;

    public Server(File folder) {
        this.folder = folder;
        for (String name : List.of("world", "world_nether")) {
            worlds.put(name, new World(name, 59_999_968));
        }
        Bukkit.setServer(this);
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public World getWorld(NamespacedKey key) {
        return worlds.values().stream().filter(w -> w.getKey().equals(key)).findFirst().orElse(null);
    }

    /** Stand-in: a world by name. */
    public World getWorld(String name) {
        return worlds.get(name);
    }

    public Player getPlayer(UUID id) {
        return getOnlinePlayers().stream().filter(p -> p.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public Player getPlayerExact(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null && p.isOnline() ? p : null;
    }

    public Collection<Player> getOnlinePlayers() {
        return players.values().stream().filter(Player::isOnline).toList();
    }

    /** A player who never joined comes back with hasPlayedBefore false. */
    public OfflinePlayer getOfflinePlayer(String name) {
        Player p = players.get(name.toLowerCase(Locale.ROOT));
        return p != null ? p : unknown(name, Player.offlineId(name));
    }

    public OfflinePlayer getOfflinePlayer(UUID id) {
        return players.values().stream().filter(p -> p.getUniqueId().equals(id)).findFirst()
                .map(OfflinePlayer.class::cast).orElse(unknown(null, id));
    }

    private static OfflinePlayer unknown(String name, UUID id) {
        return new OfflinePlayer() {
            public String getName() {
                return name;
            }

            public UUID getUniqueId() {
                return id;
            }

            public boolean hasPlayedBefore() {
                return false;
            }

            public boolean isOnline() {
                return false;
            }
        };
    }

    public PluginCommand getCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    /** Stand-in: what a permission's plugin.yml default gives; undeclared nodes are op-only. */
    public boolean permissionDefault(String node, boolean op) {
        return switch (permissionDefaults.getOrDefault(node, "op")) {
            case "true" -> true;
            case "false" -> false;
            case "not op" -> !op;
            default -> op;
        };
    }

    /**
     * Stand-in: loads the plugin that plugin.yml names from the class loader, registers its
     * commands and permissions, and enables it.
     */
    public JavaPlugin loadPlugin(ClassLoader loader) throws IOException, ReflectiveOperationException {
        Map<?, ?> yml;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            yml = FileConfiguration.parse(in);
        }
        String name = String.valueOf(yml.get("name"));
        if (yml.get("commands") instanceof Map<?, ?> cmds) {
            cmds.keySet().forEach(c -> commands.put(c.toString().toLowerCase(Locale.ROOT), new PluginCommand()));
        }
        if (yml.get("permissions") instanceof Map<?, ?> perms) {
            perms.forEach((node, spec) -> {
                if (spec instanceof Map<?, ?> m && m.get("default") != null) {
                    permissionDefaults.put(node.toString(), m.get("default").toString().toLowerCase(Locale.ROOT));
                }
            });
        }
        plugin = (JavaPlugin) Class.forName(String.valueOf(yml.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        plugin.init(this, new PluginMeta(name, String.valueOf(yml.get("version"))),
                new File(new File(folder, "plugins"), name), logger(name));
        print("[INFO] Enabling " + name + " v" + yml.get("version"));
        plugin.setEnabled(true);
        return plugin;
    }

    private Logger logger(String name) {
        Logger log = Logger.getAnonymousLogger();
        log.setUseParentHandlers(false);
        log.addHandler(new Handler() {
            @Override
            public void publish(LogRecord r) {
                print("[" + r.getLevel() + "] [" + name + "] " + r.getMessage()
                        + (r.getThrown() != null ? " " + r.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return log;
    }

    /** Stand-in: a player joins; on the first join they stand at the world's spawn. */
    public Player join(String name, World world) {
        Player p = players.computeIfAbsent(name.toLowerCase(Locale.ROOT),
                k -> new Player(this, name, world.getSpawnLocation()));
        if (!p.isOnline()) {
            p.setOnline(true);
            print(p.getName() + " joined the game at " + p.getLocation());
            pluginManager.callEvent(new PlayerJoinEvent(p));
        }
        return p;
    }

    /** Stand-in: a player leaves. */
    public void quit(Player p) {
        if (p.isOnline()) {
            pluginManager.callEvent(new PlayerQuitEvent(p));
            p.setOnline(false);
            print(p.getName() + " left the game");
        }
    }

    /** Stand-in: runs a command line ("/" optional); false when nothing executed it. */
    public boolean dispatchCommand(CommandSender sender, String line) {
        String[] parts = line.trim().replaceFirst("^/", "").split(" +");
        PluginCommand cmd = getCommand(parts[0]);
        if (cmd == null || !cmd.execute(sender, parts[0], Arrays.copyOfRange(parts, 1, parts.length))) {
            print("Unknown or unavailable command: /" + parts[0]);
            return false;
        }
        return true;
    }

    /** Stand-in: tab completion of the last word of a command line. */
    public List<String> tabComplete(CommandSender sender, String line) {
        String[] parts = line.replaceFirst("^\\s*/", "").split(" ", -1);
        String[] args = parts.length > 1 ? Arrays.copyOfRange(parts, 1, parts.length) : new String[] {""};
        PluginCommand cmd = getCommand(parts[0]);
        return cmd == null ? List.of() : cmd.tabComplete(sender, parts[0], args);
    }

    /** Stand-in: lets ticks pass; prints each tick's particles per world. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            scheduler.tick();
            for (World w : worlds.values()) {
                long now = w.particleCount();
                long before = particlesSeen.getOrDefault(w, 0L);
                if (now > before) {
                    print("[" + w.getName() + "] particle pulse: " + (now - before) + " particles");
                    particlesSeen.put(w, now);
                }
            }
        }
    }

    /** Stand-in: waits for async tasks, then disables the plugin. */
    public void shutdown() {
        scheduler.drain();
        if (plugin != null && plugin.isEnabled()) {
            print("[INFO] Disabling " + plugin.getPluginMeta().getName());
            plugin.setEnabled(false);
        }
        if (plugin != null) {
            scheduler.cancelTasks(plugin);
            pluginManager.unregister(plugin);
        }
        scheduler.drain();
    }

    /** Stand-in: prints a line and keeps it. */
    public void print(String line) {
        printed.add(line);
        System.out.println(line);
    }

    /** Stand-in: every line printed so far. */
    public List<String> printed() {
        return printed;
    }

    /** Stand-in: chat components as the plain text a player reads. */
    public static String plain(Component c) {
        return PlainTextComponentSerializer.plainText().serialize(c);
    }
}
