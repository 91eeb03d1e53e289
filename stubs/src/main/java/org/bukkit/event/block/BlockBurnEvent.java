// Stand-in for the Paper server API (no Paper server can be had here): only what the plugin calls.
package org.bukkit.event.block;

import org.bukkit.block.Block;
import org.bukkit.event.Cancellable;

public class BlockBurnEvent extends BlockEvent implements Cancellable {
    public BlockBurnEvent(Block block) {
        super(block);
    }
}
