// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.event.player.PlayerTeleportEvent.TeleportCause;
import org.bukkit.inventory.PlayerInventory;

/**
 * A player, kept by the server after they quit. Chat and action-bar text is recorded and printed
 * as plain text. Death fires PlayerDeathEvent; the player then respawns at the world spawn.
 */
public class Player extends Entity implements CommandSender, OfflinePlayer {
    private final Server server;
    private final String name;
    private final PlayerInventory inventory = new PlayerInventory();
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = new CopyOnWriteArrayList<>();
    private volatile String actionBar = "";
    private volatile boolean online;
    private volatile boolean playedBefore;
    private volatile boolean op;
    private volatile boolean dead;
    private volatile GameMode gameMode = GameMode.SURVIVAL;
    private volatile double health = 20;
    private volatile Player killer;
    private volatile EntityDamageEvent lastDamageCause;

    public Player(Server server, String name, Location location) {
        super(offlineId(name), location);
        this.server = server;
        this.name = name;
    }

    /** Stand-in: the offline-mode UUID of a name, the same on every server start. */
    public static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    public void setOp(boolean op) {
        this.op = op;
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode mode) {
        this.gameMode = mode;
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public Location getEyeLocation() {
        Location l = location;
        return new Location(l.getWorld(), l.getX(), l.getY() + 1.62, l.getZ(), l.getYaw(), l.getPitch());
    }

    /** A node set for this player wins; otherwise the default from plugin.yml applies. */
    @Override
    public boolean hasPermission(String node) {
        Boolean set = permissions.get(node);
        return set != null ? set : server.permissionDefault(node, op);
    }

    /** Stand-in players carry no metadata (no NPC plugin runs here). */
    public boolean hasMetadata(String key) {
        return false;
    }

    @Override
    public void sendMessage(Component message) {
        String text = Server.plain(message);
        messages.add(text);
        server.print("[" + name + "] " + text);
    }

    public void sendActionBar(Component message) {
        actionBar = Server.plain(message);
        server.print("[" + name + " action bar] " + (actionBar.isEmpty() ? "(cleared)" : actionBar));
    }

    public boolean teleport(Location to) {
        return teleport(to, TeleportCause.PLUGIN);
    }

    /** Fires PlayerTeleportEvent; a cancelled teleport leaves the player where they were. */
    public boolean teleport(Location to, TeleportCause cause) {
        PlayerTeleportEvent event = new PlayerTeleportEvent(this, location, to, cause);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print(name + "'s teleport (" + cause + ") was cancelled");
            return false;
        }
        location = event.getTo();
        server.print(name + " teleported to " + location);
        return true;
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        this.health = Math.max(0, health);
        if (this.health == 0 && !dead) {
            die();
        }
    }

    public boolean isDead() {
        return dead;
    }

    public Player getKiller() {
        return killer;
    }

    public EntityDamageEvent getLastDamageCause() {
        return lastDamageCause;
    }

    public void damage(double amount) {
        damage(amount, null);
    }

    /**
     * Fires EntityDamageByEntityEvent (or EntityDamageEvent without a source). A player source, or
     * a projectile a player shot, becomes the killer.
     */
    public void damage(double amount, Entity source) {
        if (dead) {
            return;
        }
        EntityDamageEvent event = source == null
                ? new EntityDamageEvent(this) : new EntityDamageByEntityEvent(source, this);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            server.print("damage to " + name + " was cancelled");
            return;
        }
        lastDamageCause = event;
        if (source instanceof Player p) {
            killer = p;
        } else if (source instanceof Projectile proj && proj.getShooter() instanceof Player p) {
            killer = p;
        }
        health = Math.max(0, health - amount);
        server.print(name + " took " + amount + " damage (health " + health + ")");
        if (health == 0) {
            die();
        }
    }

    private void die() {
        dead = true;
        server.print(name + " died" + (killer != null ? ", killed by " + killer.getName() : ""));
        server.getPluginManager().callEvent(new PlayerDeathEvent(this));
        dead = false;
        health = 20;
        killer = null;
        location = location.getWorld().getSpawnLocation();
        server.print(name + " respawned at " + location);
    }

    /** Stand-in: sets a permission node for this player, as a permissions plugin would. */
    public void setPermission(String node, boolean value) {
        permissions.put(node, value);
    }

    /** Stand-in: called by the server on join and quit. */
    public void setOnline(boolean online) {
        this.online = online;
        if (!online) {
            playedBefore = true;
        }
    }

    /** Stand-in: moves the player without an event (the server's part after a move event). */
    public void setLocation(Location location) {
        this.location = location;
    }

    /** Stand-in: the chat messages this player was sent, as plain text. */
    public List<String> messages() {
        return messages;
    }

    /** Stand-in: the action bar text shown now, "" when cleared. */
    public String actionBar() {
        return actionBar;
    }
}
