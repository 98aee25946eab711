// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.event.block;

public enum Action {
    LEFT_CLICK_AIR,
    LEFT_CLICK_BLOCK,
    RIGHT_CLICK_AIR,
    RIGHT_CLICK_BLOCK
}
