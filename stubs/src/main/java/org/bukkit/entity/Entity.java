// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.persistence.PersistentDataContainer;

public class Entity {

    private final UUID uniqueId = UUID.randomUUID();
    private final PersistentDataContainer dataContainer = new PersistentDataContainer();
    private volatile Location location;

    public Entity(Location location) {
        this.location = location.clone();
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        location = to.clone();
        return true;
    }

    public PersistentDataContainer getPersistentDataContainer() {
        return dataContainer;
    }

    public void remove() {
        getWorld().getEntities().remove(this);
    }

    /**
     * This compares bare positions, while Bukkit inflates this entity's bounding box and tests
     * other entities' boxes against it.
     */
    public List<Entity> getNearbyEntities(double x, double y, double z) {
        Location here = location;
        return getWorld().getEntities().stream().filter(e -> e != this
                && Math.abs(e.location.getX() - here.getX()) <= x
                && Math.abs(e.location.getY() - here.getY()) <= y
                && Math.abs(e.location.getZ() - here.getZ()) <= z).toList();
    }
}
