// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.inventory.meta;

public class ItemMeta {
}
