// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.map;

import java.awt.image.BufferedImage;

public class MapCanvas {

    private final byte[] pixels = new byte[128 * 128];

    public void setPixel(int x, int y, byte color) {
        if (x >= 0 && y >= 0 && x < 128 && y < 128) pixels[y * 128 + x] = color;
    }

    public byte getPixel(int x, int y) {
        return pixels[y * 128 + x];
    }

    /** The canvas as the client would draw it. */
    public BufferedImage toImage() {
        BufferedImage image = new BufferedImage(128, 128, BufferedImage.TYPE_INT_ARGB);
        for (int i = 0; i < pixels.length; i++) {
            image.setRGB(i % 128, i / 128, MapPalette.getColor(pixels[i]).getRGB());
        }
        return image;
    }
}
