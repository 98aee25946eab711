// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.map;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.World;
import org.bukkit.entity.Player;

public class MapView {

    private final int id;
    private final World world;
    private final List<MapRenderer> renderers = new CopyOnWriteArrayList<>();

    public MapView(int id, World world) {
        this.id = id;
        this.world = world;
    }

    public int getId() {
        return id;
    }

    public World getWorld() {
        return world;
    }

    public List<MapRenderer> getRenderers() {
        return new ArrayList<>(renderers);
    }

    public void addRenderer(MapRenderer renderer) {
        renderers.add(renderer);
    }

    public boolean removeRenderer(MapRenderer renderer) {
        return renderers.remove(renderer);
    }

    /** What the server does to show the map to a player: its renderers draw on that player's canvas. */
    public synchronized void render(Player player) {
        MapCanvas canvas = player.getCanvas(this);
        for (MapRenderer renderer : renderers) {
            renderer.render(this, canvas, player);
        }
    }
}
