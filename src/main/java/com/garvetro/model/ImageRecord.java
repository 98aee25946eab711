/*
 * Holds a downloaded image in one of three forms, chosen by the constructor used: a still image, a
 * list of GIF frames, or a video decoder. Only the getter for that form returns a value; the other
 * two return null. Video records report animated as well, so callers test isVideo first wherever
 * the two must be told apart.
 */
package com.garvetro.model;

import com.garvetro.animation.GifDecoder;
import com.garvetro.video.VideoDecoder;

import java.awt.image.BufferedImage;
import java.util.List;

public class ImageRecord {
    private final boolean animated;
    private final boolean video;
    private final BufferedImage staticImage;
    private final List<GifDecoder.GifFrame> frames;
    private final VideoDecoder videoDecoder;

    public ImageRecord(BufferedImage staticImage) {
        this.animated = false;
        this.video = false;
        this.staticImage = staticImage;
        this.frames = null;
        this.videoDecoder = null;
    }

    public ImageRecord(List<GifDecoder.GifFrame> frames) {
        this.animated = true;
        this.video = false;
        this.staticImage = null;
        this.frames = frames;
        this.videoDecoder = null;
    }

    public ImageRecord(VideoDecoder videoDecoder) {
        this.animated = true;
        this.video = true;
        this.staticImage = null;
        this.frames = null;
        this.videoDecoder = videoDecoder;
    }

    public boolean isAnimated() {
        return animated;
    }

    public boolean isVideo() {
        return video;
    }

    public BufferedImage getStaticImage() {
        return staticImage;
    }

    public List<GifDecoder.GifFrame> getFrames() {
        return frames;
    }

    public VideoDecoder getVideoDecoder() {
        return videoDecoder;
    }
}
