/*
 * Decodes video from an http or https URL into successive images by running ffmpeg as a child
 * process that writes raw BGR24 frames to its stdout at the configured frame rate and at a size of
 * 128 pixels per chunk. The constructor validates the URL and starts the process; each
 * readNextFrame call then reads exactly one frame from the pipe. When the stream ends, the process
 * is restarted so the video loops. stop ends the process.
 */
package com.garvetro.video;

import com.garvetro.GarveTro;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.InputStream;

public class VideoDecoder {
    private final GarveTro plugin;
    private final String urlStr;
    private final int width;
    private final int height;
    private final int fps;
    private final int delay;

    private Process ffmpegProcess;
    private InputStream ffmpegOutput;
    private boolean frameRead;

    public VideoDecoder(GarveTro plugin, String urlStr, int widthChunks, int heightChunks) throws Exception {
        this.plugin = plugin;
        // A null or non-http(s) URL fails here with IllegalArgumentException, before any process
        // starts.
        this.urlStr = requireHttpUrl(urlStr);
        this.width = widthChunks * 128;
        this.height = heightChunks * 128;
        this.fps = plugin.getConfig().getInt("default-fps", 20);
        // Milliseconds per frame, e.g. a default-fps of 20 gives 1000 / 20 = 50.
        this.delay = 1000 / fps;

        startProcess();
    }

    private static String requireHttpUrl(String urlStr) {
        String lower = urlStr == null ? "" : urlStr.trim().toLowerCase(java.util.Locale.ROOT);
        if (!lower.startsWith("http://") && !lower.startsWith("https://")) {
            throw new IllegalArgumentException("Unsupported video URL: " + urlStr);
        }
        return urlStr.trim();
    }

    private void startProcess() throws Exception {
        // On restart, the old process is ended before the new one replaces it.
        if (ffmpegProcess != null) {
            ffmpegProcess.destroy();
        }

        String ffmpegPath = plugin.getConfig().getString("ffmpeg-path", "ffmpeg");
        // Using raw video output pipe
        ProcessBuilder pb = new ProcessBuilder(
                ffmpegPath,
                "-headers", "User-Agent: Mozilla/5.0\r\n",
                "-i", urlStr,
                "-r", String.valueOf(fps),
                "-s", width + "x" + height,
                "-f", "image2pipe",
                "-vcodec", "rawvideo",
                "-pix_fmt", "bgr24",
                "-"
        );
        // Discarding stderr keeps ffmpeg from blocking on an unread error pipe.
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        ffmpegProcess = pb.start();
        ffmpegOutput = ffmpegProcess.getInputStream();
        // Reset so a restarted run that yields no frame returns null instead of restarting again.
        frameRead = false;
    }

    public BufferedImage readNextFrame() {
        // Three bytes per pixel, e.g. 2×1 chunks give 256 × 128 × 3 = 98304 bytes.
        int frameSize = width * height * 3;
        byte[] frameData = new byte[frameSize];
        int totalRead = 0;

        try {
            while (totalRead < frameSize) {
                // A single read may return fewer bytes than asked, so the loop continues until the
                // frame is full.
                int read = ffmpegOutput.read(frameData, totalRead, frameSize - totalRead);
                if (read == -1) {
                    // End of stream: restart ffmpeg to loop the video, unless this run gave no frame
                    if (!frameRead) return null;
                    startProcess();
                    return readNextFrame();
                }
                totalRead += read;
            }
            frameRead = true;

            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
            // The TYPE_3BYTE_BGR raster uses the same byte order as bgr24, so a straight copy
            // fills the image.
            byte[] targetPixels = ((DataBufferByte) image.getRaster().getDataBuffer()).getData();
            System.arraycopy(frameData, 0, targetPixels, 0, frameData.length);
            return image;
        } catch (Exception e) {
            plugin.getLogger().warning("Failed to read video frame: " + e.getMessage());
            return null;
        }
    }

    public int getDelay() {
        return delay;
    }

    public void stop() {
        if (ffmpegProcess != null) {
            ffmpegProcess.destroy();
            ffmpegProcess = null;
        }
    }
}
