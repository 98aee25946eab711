// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

public class World {

    private final String name;
    private final List<Entity> entities = new CopyOnWriteArrayList<>();
    final Set<Long> loadedChunks = ConcurrentHashMap.newKeySet();

    public World(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The world's own list: spawning adds to it and Entity.remove takes from it. */
    public List<Entity> getEntities() {
        // Bukkit returns a new list on each call, so adding to that list spawns nothing.
        return entities;
    }

    public <T extends Entity> List<T> getEntitiesByClass(Class<T> type) {
        return entities.stream().filter(type::isInstance).map(type::cast).toList();
    }

    public List<Player> getPlayers() {
        return getEntitiesByClass(Player.class);
    }

    public <T extends Entity> T spawn(Location location, Class<T> type, Consumer<? super T> function) {
        T entity;
        try {
            entity = type.getConstructor(Location.class).newInstance(location);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot spawn " + type.getSimpleName(), e);
        }
        function.accept(entity);
        location.getChunk().load();
        entities.add(entity);
        return entity;
    }
}
