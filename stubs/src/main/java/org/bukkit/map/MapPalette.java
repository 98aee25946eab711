// Stand-in for the Paper server and API, which can't be had here.
package org.bukkit.map;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;

/** A small palette of the stand-in's own: 0 is transparent, then each red, green, blue level of 0, 128 or 255. */
public final class MapPalette {

    private static final int[] LEVELS = {0, 128, 255};
    private static final Color[] COLORS = new Color[28];

    static {
        COLORS[0] = new Color(0, 0, 0, 0);
        for (int i = 0; i < 27; i++) {
            COLORS[i + 1] = new Color(LEVELS[i / 9], LEVELS[i / 3 % 3], LEVELS[i % 3]);
        }
    }

    private MapPalette() {
    }

    public static byte[] imageToBytes(Image image) {
        int width = image.getWidth(null);
        int height = image.getHeight(null);
        BufferedImage argb = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        argb.createGraphics().drawImage(image, 0, 0, null);
        int[] pixels = argb.getRGB(0, 0, width, height, null, 0, width);
        byte[] result = new byte[pixels.length];
        for (int i = 0; i < pixels.length; i++) {
            result[i] = matchColor(new Color(pixels[i], true));
        }
        return result;
    }

    public static byte matchColor(Color color) {
        if (color.getAlpha() < 128) return 0;
        int best = 1;
        long bestDistance = Long.MAX_VALUE;
        for (int i = 1; i < COLORS.length; i++) {
            long dr = color.getRed() - COLORS[i].getRed();
            long dg = color.getGreen() - COLORS[i].getGreen();
            long db = color.getBlue() - COLORS[i].getBlue();
            // This is a plain squared RGB distance, where Bukkit weights the channels by their
            // mean red.
            long distance = dr * dr + dg * dg + db * db;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return (byte) best;
    }

    public static Color getColor(byte index) {
        // An index past the 28 colours here gives the transparent colour, where Bukkit throws
        // IndexOutOfBoundsException.
        return COLORS[(index & 0xFF) < COLORS.length ? index & 0xFF : 0];
    }
}
