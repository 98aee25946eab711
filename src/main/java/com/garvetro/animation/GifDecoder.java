/*
 * Downloads a GIF over HTTP and turns it into a list of frames, each scaled to a grid of 128-pixel
 * map chunks and paired with a delay clamped to 50–100 ms. Frames are drawn in order onto one
 * shared master canvas at their descriptor offsets. Each GIF disposal method is applied after its
 * frame is captured, so partial frames build on what came before. Disposal codes and delays are
 * found by searching the image metadata trees recursively for a GraphicControlExtension node.
 */
package com.garvetro.animation;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GifDecoder {

    /**
     * Immutable pair of a fully composited, already scaled frame and how long to show it, in
     * milliseconds.
     */
    public static class GifFrame {
        private final BufferedImage image;
        private final int delay; // ms

        public GifFrame(BufferedImage image, int delay) {
            this.image = image;
            this.delay = delay;
        }

        public BufferedImage getImage() {
            return image;
        }

        public int getDelay() {
            return delay;
        }
    }

    /**
     * Target size is the chunk count times 128, so 2 by 3 chunks gives 256x384 pixels for every
     * frame, whatever the GIF's own size. Throws if no image reader accepts the stream, and lets
     * I/O and decode errors propagate.
     */
    public static List<GifFrame> readGif(URL url, int widthChunks, int heightChunks) throws Exception {
        List<GifFrame> frames = new ArrayList<>();
        int targetWidth = widthChunks * 128;
        int targetHeight = heightChunks * 128;

        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestProperty("User-Agent", "Mozilla/5.0");

        try (InputStream is = conn.getInputStream();
             ImageInputStream stream = ImageIO.createImageInputStream(is)) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
            if (!readers.hasNext()) {
                throw new RuntimeException("No image reader found for GIF");
            }

            ImageReader reader = readers.next();
            reader.setInput(stream);

            int numFrames = reader.getNumImages(true);
            BufferedImage master = null;
            Graphics2D masterGraphics = null;

            for (int i = 0; i < numFrames; i++) {
                BufferedImage image = reader.read(i);
                IIOMetadata metadata = reader.getImageMetadata(i);
                IIOMetadataNode descriptor = getDescriptor(metadata);
                int left = Integer.parseInt(descriptor.getAttribute("imageLeftPosition"));
                int top = Integer.parseInt(descriptor.getAttribute("imageTopPosition"));

                // The canvas is sized once, from the first frame's offset plus its size; later
                // frames that reach beyond it are clipped.
                if (master == null) {
                    master = new BufferedImage(left + image.getWidth(), top + image.getHeight(), BufferedImage.TYPE_INT_ARGB);
                    masterGraphics = master.createGraphics();
                }

                // Draw the current frame on top of the master image, at its offset
                int disposal = getDisposalMethod(metadata);
                // For restoreToPrevious the canvas is copied before drawing, so the frame can be
                // undone after it is captured.
                Raster previous = disposal == 3 ? master.getData() : null;
                masterGraphics.drawImage(image, left, top, null);

                // Scale master to target size
                BufferedImage scaledFrame = new BufferedImage(targetWidth, targetHeight, BufferedImage.TYPE_INT_ARGB);
                Graphics2D scaledG = scaledFrame.createGraphics();
                // The whole canvas is stretched to the target size, so a GIF whose aspect ratio
                // differs from the chunk grid is distorted rather than cropped.
                scaledG.drawImage(master, 0, 0, targetWidth, targetHeight, null);
                scaledG.dispose();
                
                // Worked example: a raw delay of 4 becomes 40 ms and is raised to 50; 7 gives 70
                // ms unchanged; 15 gives 150 and is cut to 100; a missing or zero delay gives 100.
                int delay = getDelayTime(metadata);
                
                // GIF delay is in hundredths of a second, convert to ms (default 100 ms)
                delay = delay <= 0 ? 100 : delay * 10;
                
                if (delay > 100) delay = 100; // At least 10 FPS
                if (delay < 50) delay = 50;   // At most 20 FPS (1 tick)

                frames.add(new GifFrame(scaledFrame, delay));
                
                // Clear the frame's area for restoreToBackgroundColor (2), undo it for restoreToPrevious (3)
                if (disposal == 2) {
                    masterGraphics.setComposite(AlphaComposite.Clear);
                    masterGraphics.fillRect(left, top, image.getWidth(), image.getHeight());
                    masterGraphics.setComposite(AlphaComposite.SrcOver);
                } else if (disposal == 3) {
                    master.setData(previous);
                }
            }

            if (masterGraphics != null) masterGraphics.dispose();
            reader.dispose();
        }

        return frames;
    }
    
    /**
     * Reads the GIF-native metadata format and takes its first ImageDescriptor, which carries the
     * frame's left and top offsets.
     */
    private static IIOMetadataNode getDescriptor(IIOMetadata metadata) {
        IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree("javax_imageio_gif_image_1.0");
        return (IIOMetadataNode) root.getElementsByTagName("ImageDescriptor").item(0);
    }

    /**
     * Tries each metadata format in turn and returns the first disposal code found, or 0 when
     * metadata is null or no format has one.
     */
    private static int getDisposalMethod(IIOMetadata metadata) {
        if (metadata == null) return 0;
        String[] metaFormatNames = metadata.getMetadataFormatNames();
        for (String formatName : metaFormatNames) {
             Node root = metadata.getAsTree(formatName);
             // Traverse usually finds GraphicControlExtension
             int method = getDisposalFromNode(root);
             if (method != -1) return method;
        }
        return 0;
    }

    /**
     * Depth-first search returning 1, 2 or 3 for the named disposal methods and 0 for any other
     * value. It returns -1 when no GraphicControlExtension with a disposalMethod attribute lies
     * under this node, so the caller can try the next format.
     */
    private static int getDisposalFromNode(Node root) {
        if ("GraphicControlExtension".equalsIgnoreCase(root.getNodeName())) {
            NamedNodeMap attributes = root.getAttributes();
            if (attributes != null) {
                Node disposalNode = attributes.getNamedItem("disposalMethod");
                if (disposalNode != null) {
                   String val = disposalNode.getNodeValue();
                   // Standard java values: "none", "doNotDispose", "restoreToBackgroundColor", "restoreToPrevious"
                   if ("restoreToBackgroundColor".equalsIgnoreCase(val)) return 2;
                   if ("restoreToPrevious".equalsIgnoreCase(val)) return 3;
                   if ("doNotDispose".equalsIgnoreCase(val)) return 1;
                   return 0; // none
                }
            }
        }
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            int method = getDisposalFromNode(children.item(i));
            if (method != -1) return method;
        }
        return -1;
    }

    /**
     * Returns the first positive delay, in hundredths of a second, from any format; 0 means none
     * was found, which readGif maps to 100 ms.
     */
    private static int getDelayTime(IIOMetadata metadata) {
        if (metadata == null) return 0;

        String[] metaFormatNames = metadata.getMetadataFormatNames();
        for (String formatName : metaFormatNames) {
            Node root = metadata.getAsTree(formatName);
            int delay = getDelayFromNode(root);
            if (delay > 0) return delay;
        }
        return 0;
    }

    /**
     * A zero or unparsable delayTime is treated as absent, and the search continues into child
     * nodes.
     */
    private static int getDelayFromNode(Node root) {
        if ("GraphicControlExtension".equalsIgnoreCase(root.getNodeName())) {
            NamedNodeMap attributes = root.getAttributes();
            if (attributes != null) {
                Node delayTimeNode = attributes.getNamedItem("delayTime");
                if (delayTimeNode != null) {
                    try {
                        return Integer.parseInt(delayTimeNode.getNodeValue());
                    } catch (NumberFormatException e) {
                        // ignore
                    }
                }
            }
        }
        
        NodeList children = root.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            int delay = getDelayFromNode(children.item(i));
            if (delay > 0) return delay;
        }
        return 0;
    }
}
