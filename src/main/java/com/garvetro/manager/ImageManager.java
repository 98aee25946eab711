/*
 * Loads images from URLs and hangs them on item-frame walls as maps. downloadImage builds an
 * ImageRecord off the server thread. It picks a GIF frame list, a streaming video decoder or a
 * still image scaled to width*128 by height*128 pixels, and keeps non-video results in a
 * size-bounded cache. restoreImages reads stored placements and downloads each one. Then, on the
 * main thread, it finds the matching item frames, gives each a map through applyMap and hands
 * animated results to the animation scheduler. Placement sessions are a separate per-player map of
 * pending URL and size choices.
 */
package com.garvetro.manager;

import com.garvetro.GarveTro;
import com.garvetro.animation.GifDecoder;
import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.garvetro.model.ImageRecord;
import com.garvetro.renderer.ImageMapRenderer;
import com.garvetro.scheduler.AnimationScheduler;

import java.awt.image.BufferedImage;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

public class ImageManager {

    private final GarveTro plugin;
    /**
     * Keyed by size and URL, so one URL at two sizes is stored twice; entries drop after an hour
     * without access or once the configured count, 50 by default, is exceeded.
     */
    private final Cache<String, ImageRecord> imageCache;

    // Store active placement sessions: Player UUID -> (URL, width, height)
    private final Map<UUID, PlacementSession> placementSessions = new ConcurrentHashMap<>();

    public ImageManager(GarveTro plugin) {
        this.plugin = plugin;
        this.imageCache = Caffeine.newBuilder()
                .maximumSize(plugin.getConfig().getInt("cache-size", 50))
                .expireAfterAccess(1, TimeUnit.HOURS)
                .build();
    }

    /**
     * Completes with the record, or with null when the URL is malformed, the download or decoding
     * throws, or ImageIO cannot read the data; it never completes exceptionally because every
     * exception is caught and logged. With no executor given, the work runs on the common
     * fork-join pool.
     */
    public CompletableFuture<ImageRecord> downloadImage(String urlString, int width, int height) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // For example width 2, height 3 and URL u give the key 2x3_u.
                String cacheKey = width + "x" + height + "_" + urlString;
                ImageRecord cached = imageCache.getIfPresent(cacheKey);
                if (cached != null && !cached.isVideo()) return cached;

                java.net.URL url = new java.net.URL(urlString);
                // The type is chosen only by the lower-cased path suffix, which leaves out any
                // query string; anything not ending in .gif or .mp4 takes the still-image branch.
                String path = url.getPath().toLowerCase();
                
                ImageRecord record;
                if (path.endsWith(".gif")) {
                    java.util.List<GifDecoder.GifFrame> frames = GifDecoder.readGif(url, width, height);
                    record = new ImageRecord(frames);
                } else if (path.endsWith(".mp4")) {
                    // Videos are not cached, they are streamed
                    com.garvetro.video.VideoDecoder decoder = new com.garvetro.video.VideoDecoder(plugin, urlString, width, height);
                    record = new ImageRecord(decoder);
                } else {
                    // Static image, fetched with a browser User-Agent
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
                    conn.setRequestProperty("User-Agent", "Mozilla/5.0");
                    BufferedImage image;
                    try (java.io.InputStream in = conn.getInputStream()) {
                        image = ImageIO.read(in);
                    }
                    if (image == null) return null; // Invalid image
                    
                    // Width and height count map tiles of 128 pixels each, so 2 by 3 stretches the
                    // source to 256 by 384 pixels whatever its aspect ratio.
                    BufferedImage scaledImage = new BufferedImage(width * 128, height * 128, BufferedImage.TYPE_INT_ARGB);
                    java.awt.Graphics2D g = scaledImage.createGraphics();
                    g.drawImage(image, 0, 0, width * 128, height * 128, null);
                    g.dispose();
                    record = new ImageRecord(scaledImage);
                }
                
                if (!record.isVideo()) {
                    imageCache.put(cacheKey, record);
                }
                return record;
            } catch (Exception e) {
                plugin.getLogger().warning("Failed to download image from " + urlString + ": " + e.getMessage());
                return null;
            }
        });
    }

    /**
     * Downloads finish asynchronously, so images are restored in no fixed order; the entity work
     * is moved onto the main server thread with runTask because world and chunk access belong
     * there.
     */
    public void restoreImages() {
        plugin.getLogger().info("Restoring animated frames from database...");
        java.util.List<com.garvetro.model.AnimatedImage> images = plugin.getDatabase().loadAllImages();
        for (com.garvetro.model.AnimatedImage img : images) {
            downloadImage(img.getUrl(), img.getWidth(), img.getHeight()).thenAccept(record -> {
                if (record == null) return;

                org.bukkit.Bukkit.getScheduler().runTask(plugin, () -> {
                    java.util.List<AnimationScheduler.ItemFrameMapContext> mappedFrames = new java.util.ArrayList<>();

                    for (int y = 0; y < img.getHeight(); y++) {
                        for (int x = 0; x < img.getWidth(); x++) {
                            org.bukkit.Location loc = frameLocation(img.getLocation(), img.getFacing(), x, y);
                            // Frames in an unloaded chunk would not show up among its entities, so
                            // the chunk is loaded first.
                            if (!loc.isChunkLoaded()) loc.getChunk().load();

                            org.bukkit.entity.ItemFrame frame = null;
                            // A frame matches only if it sits in the same block and carries this
                            // image's id in its persistent data; other item frames in that block,
                            // with another id or none, are skipped.
                            for (org.bukkit.entity.Entity e : loc.getChunk().getEntities()) {
                                if (e instanceof org.bukkit.entity.ItemFrame && e.getLocation().getBlockX() == loc.getBlockX() && e.getLocation().getBlockY() == loc.getBlockY() && e.getLocation().getBlockZ() == loc.getBlockZ()) {
                                    String idStr = e.getPersistentDataContainer().get(plugin.getImageIdKey(), org.bukkit.persistence.PersistentDataType.STRING);
                                    if (idStr != null && idStr.equals(img.getId().toString())) {
                                        frame = (org.bukkit.entity.ItemFrame) e;
                                        break;
                                    }
                                }
                            }

                            // Tiles whose frame is gone are left out, and the remaining ones still
                            // animate.
                            if (frame != null) {
                                AnimationScheduler.ItemFrameMapContext context = applyMap(frame, record, x, y);
                                if (context != null) mappedFrames.add(context);
                            }
                        }
                    }
                    
                    // A still image needs no scheduler because applyMap has already drawn it.
                    if (!mappedFrames.isEmpty() && (record.isAnimated() || record.isVideo())) {
                        plugin.getAnimationScheduler().startAnimation(img.getId(), record, mappedFrames);
                    }
                });
            });
        }
    }

    /** Gives the frame a fresh map whose renderer shows the record's 128x128 part at cx, cy; the animation context, or null for a still image. */
    public AnimationScheduler.ItemFrameMapContext applyMap(org.bukkit.entity.ItemFrame frame, ImageRecord record, int cx, int cy) {
        org.bukkit.map.MapView mapView = org.bukkit.Bukkit.createMap(frame.getWorld());
        // Drops the new map's default renderers so only the image renderer draws on it.
        mapView.getRenderers().forEach(mapView::removeRenderer);
        BufferedImage chunk = null;
        if (record.isVideo()) {
            // Blank placeholder until the first video frame is rendered
            chunk = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        } else if (record.isAnimated()) {
            // GIF tiles start on the first frame until the scheduler replaces the pixels; for cx
            // 1, cy 2 the tile starts at pixel 128, 256 of the scaled image.
            chunk = record.getFrames().get(0).getImage().getSubimage(cx * 128, cy * 128, 128, 128);
        } else {
            chunk = record.getStaticImage().getSubimage(cx * 128, cy * 128, 128, 128);
        }
        ImageMapRenderer renderer = new ImageMapRenderer(chunk);
        mapView.addRenderer(renderer);

        org.bukkit.inventory.ItemStack mapItem = new org.bukkit.inventory.ItemStack(Material.FILLED_MAP);
        org.bukkit.inventory.meta.MapMeta meta = (org.bukkit.inventory.meta.MapMeta) mapItem.getItemMeta();
        meta.setMapView(mapView);
        mapItem.setItemMeta(meta);
        frame.setItem(mapItem);

        // The context keeps the tile's pixel offset so the scheduler can cut the same square from
        // every later full frame.
        if (record.isAnimated() || record.isVideo()) {
            return new AnimationScheduler.ItemFrameMapContext(frame, mapView, renderer, cx * 128, cy * 128, 128, 128);
        }
        return null;
    }

    /** Where the frame at x, y of an image hangs: the top-left one in front of the block's face, x running to the viewer's right, y down. */
    public static org.bukkit.Location frameLocation(org.bukkit.Location block, BlockFace facing, int x, int y) {
        // Steps one block off the face, then moves x along the wall and y down; for NORTH, x 2 and
        // y 1 give block plus (-2, -1, -1). For any face other than the four listed, both offsets
        // stay zero, so all columns land on the same x and z.
        org.bukkit.Location startLoc = block.clone().add(facing.getDirection());
        int dirX = 0; int dirZ = 0;
        if (facing == BlockFace.NORTH) dirX = -1;
        else if (facing == BlockFace.SOUTH) dirX = 1;
        else if (facing == BlockFace.EAST) dirZ = -1;
        else if (facing == BlockFace.WEST) dirZ = 1;
        return startLoc.add(x * dirX, -y, x * dirZ);
    }

    /**
     * Replaces any session the player already had.
     */
    public void startPlacementSession(Player player, String url, int width, int height) {
        placementSessions.put(player.getUniqueId(), new PlacementSession(url, width, height));
    }

    /**
     * Null when the player has no session.
     */
    public PlacementSession getPlacementSession(Player player) {
        return placementSessions.get(player.getUniqueId());
    }

    public void endPlacementSession(Player player) {
        placementSessions.remove(player.getUniqueId());
    }

    /**
     * The pending URL and size in tiles stored for one player between the start and end of a
     * placement session.
     */
    public static class PlacementSession {
        private final String url;
        private final int width;
        private final int height;

        public PlacementSession(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }

        public String getUrl() { return url; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public int getScale() { return width; }
    }
}
