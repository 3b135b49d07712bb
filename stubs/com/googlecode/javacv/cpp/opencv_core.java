/*
 * Stand-in for the old JavaCV opencv_core (com.googlecode.javacv.cpp), which no registry serves:
 * only the IplImage members the app calls, an 8-bit image packed row after row in a byte buffer.
 */
package com.googlecode.javacv.cpp;

import java.nio.ByteBuffer;

public class opencv_core {

    public static class IplImage {
        private final int width;
        private final int height;
        private final int channels;
        private final ByteBuffer data;

        private IplImage(int width, int height, int channels) {
            this.width = width;
            this.height = height;
            this.channels = channels;
            // Rows are unpadded here; OpenCV pads each row to four-byte multiples.
            this.data = ByteBuffer.allocate(width * height * channels);
        }

        /** Only 8-bit depth is used by the app, so the depth argument is not kept. */
        public static IplImage create(int width, int height, int depth, int channels) {
            return new IplImage(width, height, channels);
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public int nChannels() {
            return channels;
        }

        /** A new view of the pixels, positioned at the first byte. */
        public ByteBuffer getByteBuffer() {
            return data.duplicate();
        }
    }
}
