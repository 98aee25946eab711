// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit;

import org.bukkit.entity.Entity;

public class Chunk {

    private final World world;
    private final int x;
    private final int z;

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.x = x;
        this.z = z;
    }

    public Entity[] getEntities() {
        return world.getEntities().stream()
                .filter(e -> e.getLocation().getChunk().key() == key())
                .toArray(Entity[]::new);
    }

    /**
     * A chunk is loaded here only after load() and is never unloaded, while Paper loads chunks
     * near players itself.
     */
    public boolean isLoaded() {
        return world.loadedChunks.contains(key());
    }

    public boolean load() {
        world.loadedChunks.add(key());
        return true;
    }

    private long key() {
        return ((long) x << 32) ^ (z & 0xFFFFFFFFL);
    }
}
