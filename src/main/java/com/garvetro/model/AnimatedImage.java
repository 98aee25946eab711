/*
 * Holds one stored image placement as restoreImages reads it: id, owner, anchor block, the face
 * the image hangs on, size in map tiles, source URL and a type string. All fields are final and
 * set once by the constructor.
 */
package com.garvetro.model;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.block.BlockFace;

public class AnimatedImage {
    private final UUID id;
    private final UUID ownerId;
    private final Location location;
    private final BlockFace facing;
    /**
     * Width and height count item frames, each showing one 128-pixel map.
     */
    private final int width;
    private final int height;
    private final String url;
    private final String type;

    public AnimatedImage(UUID id, UUID ownerId, Location location, BlockFace facing, int width, int height, String url, String type) {
        this.id = id;
        this.ownerId = ownerId;
        this.location = location;
        this.facing = facing;
        this.width = width;
        this.height = height;
        this.url = url;
        this.type = type;
    }

    public UUID getId() { return id; }
    public UUID getOwnerId() { return ownerId; }
    public Location getLocation() { return location; }
    public BlockFace getFacing() { return facing; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getScale() { return width; }
    public String getUrl() { return url; }
    public String getType() { return type; }
}
