/*
 * Advances each registered GIF or video animation once its delay has run out and pushes the new
 * picture to the maps of all its tiles. startAnimation registers the contexts built by applyMap,
 * keyed by image id. The stop, pause and stopAll methods change that shared map, which run walks
 * on each scheduled tick. Each new frame is cut into tiles by the renderers and sent only to
 * players near and in front of the wall.
 */
package com.garvetro.scheduler;

import com.garvetro.GarveTro;
import com.garvetro.animation.GifDecoder;
import com.garvetro.model.ImageRecord;
import com.garvetro.renderer.ImageMapRenderer;
import com.garvetro.video.VideoDecoder;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.ItemFrame;
import org.bukkit.entity.Player;
import org.bukkit.map.MapView;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

public class AnimationScheduler extends BukkitRunnable {

    private final GarveTro plugin;
    /**
     * Concurrent so animations can be added or removed while run iterates, without a
     * ConcurrentModificationException.
     */
    private final Map<UUID, PlayingAnimation> activeAnimations = new ConcurrentHashMap<>();

    public AnimationScheduler(GarveTro plugin) {
        this.plugin = plugin;
    }

    public static class ItemFrameMapContext {
        public final ItemFrame itemFrame;
        public final MapView mapView;
        public final ImageMapRenderer renderer;
        /**
         * Pixel offset and size of the tile inside each full frame; the tile at column 1, row 2
         * has offset 128, 256 and size 128 by 128.
         */
        public final int chunkX;
        public final int chunkY;
        public final int chunkWidth;
        public final int chunkHeight;

        public ItemFrameMapContext(ItemFrame itemFrame, MapView mapView, ImageMapRenderer renderer, int chunkX, int chunkY, int chunkWidth, int chunkHeight) {
            this.itemFrame = itemFrame;
            this.mapView = mapView;
            this.renderer = renderer;
            this.chunkX = chunkX;
            this.chunkY = chunkY;
            this.chunkWidth = chunkWidth;
            this.chunkHeight = chunkHeight;
        }
    }

    /**
     * Only frames is set for a GIF and only videoDecoder for a video, as isVideo records.
     */
    private static class PlayingAnimation {
        final boolean isVideo;
        List<GifDecoder.GifFrame> frames;
        VideoDecoder videoDecoder;

        final List<ItemFrameMapContext> mappedFrames;
        /**
         * Starting at -1 makes the first step show frame 0; with three frames the index then runs
         * 0, 1, 2, 0.
         */
        int currentFrameIndex = -1;
        /**
         * Zero makes the first run show a frame at once.
         */
        long nextFrameTime = 0;
        boolean paused = false;

        PlayingAnimation(List<GifDecoder.GifFrame> frames, List<ItemFrameMapContext> mappedFrames) {
            this.isVideo = false;
            this.frames = frames;
            this.mappedFrames = mappedFrames;
        }

        PlayingAnimation(VideoDecoder videoDecoder, List<ItemFrameMapContext> mappedFrames) {
            this.isVideo = true;
            this.videoDecoder = videoDecoder;
            this.mappedFrames = mappedFrames;
        }
    }

    /**
     * Still images are ignored; a second call with the same id replaces the earlier entry.
     */
    public void startAnimation(UUID imageId, ImageRecord record, List<ItemFrameMapContext> mappedFrames) {
        if (!record.isAnimated()) return;
        PlayingAnimation anim;
        if (record.isVideo()) {
            anim = new PlayingAnimation(record.getVideoDecoder(), mappedFrames);
        } else {
            anim = new PlayingAnimation(record.getFrames(), mappedFrames);
        }
        activeAnimations.put(imageId, anim);
    }

    /**
     * Unknown ids are ignored, and only videos hold a decoder that needs stopping.
     */
    public void stopAnimation(UUID imageId) {
        PlayingAnimation anim = activeAnimations.remove(imageId);
        if (anim != null && anim.isVideo) {
            anim.videoDecoder.stop();
        }
    }

    /**
     * Frame timing is not reset, so resuming after the delay has passed shows the next frame on
     * the next run.
     */
    public void setPaused(UUID imageId, boolean paused) {
        PlayingAnimation anim = activeAnimations.get(imageId);
        if (anim != null) {
            anim.paused = paused;
        }
    }

    public void stopAll() {
        for (PlayingAnimation anim : activeAnimations.values()) {
            if (anim.isVideo) anim.videoDecoder.stop();
        }
        activeAnimations.clear();
    }

    @Override
    public void run() {
        // One clock reading per run puts every animation on the same time base, and frame delays
        // are added to it in milliseconds.
        long now = System.currentTimeMillis();
        for (PlayingAnimation anim : activeAnimations.values()) {
            if (anim.paused) continue;
            
            if (now >= anim.nextFrameTime) {
                BufferedImage currentImage = null;
                if (anim.isVideo) {
                    currentImage = anim.videoDecoder.readNextFrame();
                    // The next time is set before the null check, so a video with no frame ready
                    // waits a full delay before trying again.
                    anim.nextFrameTime = now + anim.videoDecoder.getDelay();
                } else {
                    anim.currentFrameIndex = (anim.currentFrameIndex + 1) % anim.frames.size();
                    GifDecoder.GifFrame nextFrame = anim.frames.get(anim.currentFrameIndex);
                    currentImage = nextFrame.getImage();
                    anim.nextFrameTime = now + nextFrame.getDelay();
                }

                if (currentImage == null) continue;

                List<Player> receivers = new ArrayList<>();
                if(!anim.mappedFrames.isEmpty()) {
                    // The middle entry of the tile list stands in for the whole wall; with 6 tiles
                    // that is index 3.
                    ItemFrameMapContext centerCtx = anim.mappedFrames.get(anim.mappedFrames.size() / 2);
                    Vector screenDir = centerCtx.itemFrame.getFacing().getDirection();
                    for(Player p : centerCtx.itemFrame.getWorld().getPlayers()) {
                        if(p.getLocation().distanceSquared(centerCtx.itemFrame.getLocation()) < 1024) { // 32 block radius
                            Vector toPlayer = p.getLocation().toVector().subtract(centerCtx.itemFrame.getLocation().toVector());
                            // toPlayer is not normalized, so the dot product is the player's
                            // distance along the facing direction, and the test admits anyone less
                            // than half a block behind the wall's plane.
                            if(screenDir.dot(toPlayer) > -0.5) { // Roughly in front of or to the sides
                                receivers.add(p);
                            }
                        }
                    }
                }

                for (ItemFrameMapContext ctx : anim.mappedFrames) {
                    // Each renderer cuts its own tile from the full frame and bumps its frameId;
                    // sendMap then makes render redraw that tile for each receiver.
                    ctx.renderer.updateImage(currentImage, ctx.chunkX, ctx.chunkY, ctx.chunkWidth, ctx.chunkHeight);
                    
                    for (Player p : receivers) {
                        p.sendMap(ctx.mapView);
                    }
                }
            }
        }
    }
}
