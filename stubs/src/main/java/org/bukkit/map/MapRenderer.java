// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.map;

import org.bukkit.entity.Player;

public abstract class MapRenderer {

    /** Each player has a canvas of its own here, so a contextual renderer needs nothing more. */
    public MapRenderer(boolean contextual) {
    }

    public abstract void render(MapView map, MapCanvas canvas, Player player);
}
