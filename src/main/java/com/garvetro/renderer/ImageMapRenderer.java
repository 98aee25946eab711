/*
 * Draws one 128-by-128 tile onto a map, converted to map palette colors once each time the image
 * changes. Each update bumps a frame counter, and render redraws the canvas only for players whose
 * last drawn counter differs, so an unchanged tile costs no pixel copying.
 */
package com.garvetro.renderer;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.map.MapCanvas;
import org.bukkit.map.MapPalette;
import org.bukkit.map.MapRenderer;
import org.bukkit.map.MapView;
import org.jetbrains.annotations.NotNull;

public class ImageMapRenderer extends MapRenderer {

    private byte[] pixelCache;
    private int frameId = 0;
    private final Map<UUID, Integer> playerFrameTracker = new HashMap<>();

    public ImageMapRenderer(BufferedImage initialImage) {
        // Passing true makes the renderer contextual, so render runs separately for each player
        // with that player's own canvas.
        super(true);
        updateImage(initialImage, 0, 0, 128, 128);
    }

    @Override
    public void render(@NotNull MapView map, @NotNull MapCanvas canvas, @NotNull Player player) {
        if (pixelCache == null) return;

        // Skip players who already received the current frame
        int lastSeen = playerFrameTracker.getOrDefault(player.getUniqueId(), -1);
        if (lastSeen == frameId) return;

        try {
            for (int i = 0; i < 128 * 128; i++) {
                // Pixels are stored row-major: index 130 is x 2, y 1.
                canvas.setPixel(i % 128, i / 128, pixelCache[i]);
            }
            playerFrameTracker.put(player.getUniqueId(), frameId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateImage(BufferedImage fullFrame, int cx, int cy, int cWidth, int cHeight) {
        try {
            this.pixelCache = MapPalette.imageToBytes(fullFrame.getSubimage(cx, cy, cWidth, cHeight));
            this.frameId++;
        } catch (Exception e) {
        }
    }
}
