// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.event.player;

import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;

/**
 * This lacks Bukkit's item and hand, and Bukkit's cancel sets block and item use to DENY.
 */
public class PlayerInteractEvent extends Event {

    private final Player player;
    private final Action action;
    private final Block clickedBlock;
    private final BlockFace blockFace;

    public PlayerInteractEvent(Player player, Action action, Block clickedBlock, BlockFace blockFace) {
        this.player = player;
        this.action = action;
        this.clickedBlock = clickedBlock;
        this.blockFace = blockFace;
    }

    public Player getPlayer() {
        return player;
    }

    public Action getAction() {
        return action;
    }

    public Block getClickedBlock() {
        return clickedBlock;
    }

    public BlockFace getBlockFace() {
        return blockFace;
    }
}
