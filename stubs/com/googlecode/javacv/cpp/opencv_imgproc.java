/*
 * Stand-in for the old JavaCV opencv_imgproc (com.googlecode.javacv.cpp), which no registry serves:
 * the one colour conversion the app calls, done pixel by pixel.
 */
package com.googlecode.javacv.cpp;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

import java.nio.ByteBuffer;

public class opencv_imgproc {
    public static final int CV_BGR2RGBA = 2;

    /** Converts a packed BGR image into a packed RGBA one of the same size, opaque. */
    public static void cvCvtColor(IplImage src, IplImage dst, int code) {
        // Other codes throw here; OpenCV supports many more.
        if (code != CV_BGR2RGBA) {
            throw new IllegalArgumentException("unsupported conversion " + code);
        }
        ByteBuffer from = src.getByteBuffer();
        ByteBuffer to = dst.getByteBuffer();
        int pixels = src.width() * src.height();
        for (int i = 0; i < pixels; i++) {
            byte b = from.get();
            byte g = from.get();
            byte r = from.get();
            to.put(r).put(g).put(b).put((byte) 0xff);
        }
    }
}
