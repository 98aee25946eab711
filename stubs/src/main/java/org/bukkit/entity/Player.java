// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.entity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapView;

public class Player extends Entity implements CommandSender {

    private final String name;
    private final boolean op;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final Map<MapView, MapCanvas> canvases = new ConcurrentHashMap<>();
    /** Every chat line this player was sent, in order; action bars are printed only. */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public Player(String name, Location location, boolean op) {
        super(location);
        this.name = name;
        this.op = op;
    }

    @Override
    public String getName() {
        return name;
    }

    /** Grants (true) or takes (false) a permission, whatever its default. */
    public void setPermission(String permission, boolean value) {
        permissions.put(permission, value);
    }

    @Override
    public boolean hasPermission(String permission) {
        Boolean set = permissions.get(permission);
        return set != null ? set : Bukkit.getServer().permissionDefault(permission, op);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[" + name + "] " + message);
    }

    @Override
    public void sendActionBar(Component message) {
        System.out.println("[" + name + " action bar] " + PlainTextComponentSerializer.plainText().serialize(message));
    }

    public void sendMap(MapView map) {
        map.render(this);
    }

    /** What this player's client shows of the map. */
    public MapCanvas getCanvas(MapView map) {
        return canvases.computeIfAbsent(map, m -> new MapCanvas());
    }
}
