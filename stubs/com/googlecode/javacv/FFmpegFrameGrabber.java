/*
 * Stand-in for the old JavaCV FFmpegFrameGrabber (com.googlecode.javacv), which no registry serves:
 * only the members the app calls. Decoding is handed on to org.bytedeco.javacv.FFmpegFrameGrabber;
 * each picture is copied into a packed BGR IplImage, as the old grabber gave it.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.ByteBuffer;

public class FFmpegFrameGrabber {
    private final org.bytedeco.javacv.FFmpegFrameGrabber grabber;

    public FFmpegFrameGrabber(String filename) {
        grabber = new org.bytedeco.javacv.FFmpegFrameGrabber(filename);
    }

    public void setFormat(String format) {
        grabber.setFormat(format);
    }

    public void start() throws Exception {
        grabber.start();
    }

    public void stop() throws Exception {
        grabber.stop();
        grabber.release();
    }

    public int getImageWidth() {
        return grabber.getImageWidth();
    }

    public int getImageHeight() {
        return grabber.getImageHeight();
    }

    public int getAudioChannels() {
        return grabber.getAudioChannels();
    }

    public double getFrameRate() {
        return grabber.getFrameRate();
    }

    public long getTimestamp() {
        return grabber.getTimestamp();
    }

    public Frame grabFrame() throws Exception {
        org.bytedeco.javacv.Frame grabbed = grabber.grabFrame();
        if (grabbed == null) {
            return null;
        }
        Frame frame = new Frame();
        if (grabbed.image != null) {
            int rowBytes = grabbed.imageWidth * grabbed.imageChannels;
            frame.image = IplImage.create(grabbed.imageWidth, grabbed.imageHeight, 8, grabbed.imageChannels);
            ByteBuffer from = (ByteBuffer) grabbed.image[0];
            ByteBuffer to = frame.image.getByteBuffer();
            byte[] row = new byte[rowBytes];
            for (int y = 0; y < grabbed.imageHeight; y++) {
                from.position(y * grabbed.imageStride);
                from.get(row);
                to.put(row);
            }
        } else {
            // Audio frames keep their samples only in the package-private source field here,
            // whereas JavaCV's own Frame exposes decoded audio through its public samples field.
            frame.source = grabbed.clone();
        }
        return frame;
    }
}
