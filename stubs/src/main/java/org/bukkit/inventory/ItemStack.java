// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.MapMeta;

public class ItemStack {

    private final Material type;
    private volatile ItemMeta meta;

    public ItemStack(Material type) {
        this.type = type;
        this.meta = type == Material.FILLED_MAP ? new MapMeta() : new ItemMeta();
    }

    public Material getType() {
        return type;
    }

    /**
     * This returns the held meta itself, while Bukkit returns a copy on each call.
     */
    public ItemMeta getItemMeta() {
        return meta;
    }

    public boolean setItemMeta(ItemMeta meta) {
        this.meta = meta;
        return true;
    }
}
