// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.event.player;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/** Has handlers of its own: PlayerMoveEvent handlers don't see teleports. */
public class PlayerTeleportEvent extends PlayerMoveEvent {
    public enum TeleportCause { ENDER_PEARL, CHORUS_FRUIT, COMMAND, PLUGIN }

    private final TeleportCause cause;

    public PlayerTeleportEvent(Player player, Location from, Location to, TeleportCause cause) {
        super(player, from, to);
        this.cause = cause;
    }

    public TeleportCause getCause() {
        return cause;
    }
}
