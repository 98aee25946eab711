// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit;

import java.util.List;

import org.bukkit.map.MapView;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    /**
     * Each new Server overwrites this field, while Bukkit's setServer refuses a second server.
     */
    static volatile Server server;

    private Bukkit() {
    }

    public static Server getServer() {
        return server;
    }

    public static BukkitScheduler getScheduler() {
        return server.getScheduler();
    }

    public static List<World> getWorlds() {
        return server.getWorlds();
    }

    public static World getWorld(String name) {
        return server.getWorld(name);
    }

    public static MapView createMap(World world) {
        return server.createMap(world);
    }
}
