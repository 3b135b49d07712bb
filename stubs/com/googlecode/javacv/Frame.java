/*
 * Stand-in for the old JavaCV Frame (com.googlecode.javacv), which no registry serves: only the
 * members the app uses. A frame holds its picture as an IplImage; frames without one (audio) keep
 * the org.bytedeco.javacv frame they came from, so that the recorder can pass them through.
 */
package com.googlecode.javacv;

import com.googlecode.javacv.cpp.opencv_core.IplImage;

public class Frame {
    public IplImage image;
    org.bytedeco.javacv.Frame source;
}
