// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.entity;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;
import org.bukkit.inventory.ItemStack;

public class ItemFrame extends Entity {

    private volatile BlockFace facing = BlockFace.SOUTH;
    private volatile ItemStack item;

    public ItemFrame(Location location) {
        super(location);
    }

    public BlockFace getFacing() {
        return facing;
    }

    public boolean setFacingDirection(BlockFace face) {
        facing = face;
        return true;
    }

    public ItemStack getItem() {
        return item;
    }

    /**
     * This stores the given stack itself, while Bukkit's frame keeps a copy.
     */
    public void setItem(ItemStack item) {
        this.item = item;
    }
}
