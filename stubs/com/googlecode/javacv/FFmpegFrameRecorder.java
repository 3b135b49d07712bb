/*
 * Stand-in for the old JavaCV FFmpegFrameRecorder (com.googlecode.javacv), which no registry
 * serves: only the members the app calls. Encoding is handed on to
 * org.bytedeco.javacv.FFmpegFrameRecorder; a 4-channel picture is taken as RGBA, a 3-channel one
 * as BGR.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import org.bytedeco.ffmpeg.global.avutil;

public class FFmpegFrameRecorder {
    private final org.bytedeco.javacv.FFmpegFrameRecorder recorder;

    public FFmpegFrameRecorder(String filename, int imageWidth, int imageHeight, int audioChannels) {
        recorder = new org.bytedeco.javacv.FFmpegFrameRecorder(filename, imageWidth, imageHeight, audioChannels);
    }

    public void setFormat(String format) {
        recorder.setFormat(format);
    }

    public void setFrameRate(double frameRate) {
        recorder.setFrameRate(frameRate);
    }

    public void start() throws Exception {
        recorder.start();
    }

    public void stop() throws Exception {
        recorder.stop();
        recorder.release();
    }

    public void record(Frame frame) throws Exception {
        IplImage image = frame.image;
        if (image == null) {
            if (frame.source != null) {
                recorder.record(frame.source);
            }
            return;
        }
        int channels = image.nChannels();
        org.bytedeco.javacv.Frame picture = new org.bytedeco.javacv.Frame(image.width(), image.height(),
                org.bytedeco.javacv.Frame.DEPTH_UBYTE, channels, image.width() * channels);
        ((java.nio.ByteBuffer) picture.image[0]).put(image.getByteBuffer());
        recorder.record(picture, channels == 4 ? avutil.AV_PIX_FMT_RGBA : avutil.AV_PIX_FMT_BGR24);
    }
}
