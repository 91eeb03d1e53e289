// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

/** The block is the position being placed into. */
public class BlockPlaceEvent extends BlockEvent implements Cancellable {
    private final Player player;

    public BlockPlaceEvent(Block placed, Player player) {
        super(placed);
        this.player = player;
    }

    public Player getPlayer() {
        return player;
    }
}
