/*
 * Produces a copy of a template MP4 with a face bitmap drawn onto each video frame and writes it
 * to external storage. export reads the frame-by-frame placement data and mask drawable ids from
 * VideoData. It then decodes the template with FFmpegFrameGrabber, paints FaceBoard.faceOr onto
 * each decoded image through that frame's mask, and passes every frame to an FFmpegFrameRecorder.
 * The static frameNum and exported fields are shared with getProccess and reset, so progress can
 * be polled and a finished export is not repeated until reset is called.
 */
package com.velsavan.marykay.Tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Environment;

import com.googlecode.javacv.FFmpegFrameGrabber;
import com.googlecode.javacv.FFmpegFrameRecorder;
import com.googlecode.javacv.Frame;
import com.googlecode.javacv.cpp.opencv_core;
import com.googlecode.javacv.cpp.opencv_imgproc;
import com.velsavan.marykay.views.FaceBoard;

public class ExportToVideo {

    /**
     * Index of the template frame being drawn. It is written by export and read by getProccess.
     */
    private static int frameNum=0;
    public static Boolean exported = false;

    /**
     * reset the control statement
     */
    public static void reset() {
        exported = false;
        frameNum = 0;
    }

    /**
     * Return the progress of exporting
     *
     * @return the current progress value
     */
    public static float getProccess() {

        // Progress is frameNum divided by 8.7, so a frameNum of 87 reads as 10.
        return frameNum / 8.7f;
    }

    /**
     * Renders the face onto every frame of the template video and writes the result to external storage.
     *
     * @param mContext context used to load the video data and mask drawables
     */
    public static void export(Context mContext) {

        if (!exported) {
            // The face bitmap must already have been set before export runs, because it is
            // dereferenced for every video frame.
            Bitmap faceOr = FaceBoard.faceOr;
            VideoData videoData = new VideoData();
            videoData.init(mContext, 1.0f);
            FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(Environment.getExternalStorageDirectory() + "/marykay/" + "vid.mp4");
            grabber.setFormat("mp4");

            try {
                grabber.start();
                // The output takes its size and audio channel count from the template, and it
                // writes to a fixed path in the external storage root.
                FFmpegFrameRecorder recorder = new FFmpegFrameRecorder(Environment.getExternalStorageDirectory() + "/示例V脸操.mp4", grabber.getImageWidth(), grabber.getImageHeight(), grabber.getAudioChannels());
                recorder.setFormat("mp4");
                recorder.setFrameRate(grabber.getFrameRate());
                recorder.start();
                Frame frame;
                Bitmap bk;
                Paint mPaint = new Paint();
                while ((frame = grabber.grabFrame()) != null) {
                    if (frame.image != null) {
                        // The grabber timestamp is in microseconds, and each 40 ms of video is one
                        // index. For example, 2,000,000 µs becomes 2000 ms, which is index 50.
                        // That index selects both the placement entry and the mask.
                        frameNum = (int) (grabber.getTimestamp() / 1000 / 40);
                        bk = Bitmap.createBitmap(frame.image.width(), frame.image.height(), Bitmap.Config.ARGB_8888);
                        // The grabber's image is BGR. It is converted into a 4-channel IplImage so
                        // its bytes match the ARGB_8888 bitmap's buffer layout.
                        opencv_core.IplImage dst = opencv_core.IplImage.create(frame.image.width(), frame.image.height(), 8, 4);
                        opencv_imgproc.cvCvtColor(frame.image, dst, opencv_imgproc.CV_BGR2RGBA);
                        bk.copyPixelsFromBuffer(dst.getByteBuffer());

                        VideoData.VideoFrame videoFrame = videoData.head.videoframes[frameNum];
                        Matrix matrix = new Matrix();
                        matrix.postScale(videoFrame.scale, videoFrame.scale);
                        matrix.postRotate(videoFrame.rotate);
                        Bitmap faceMatrix = Bitmap.createBitmap(faceOr, 0, 0, faceOr.getWidth(), faceOr.getHeight(),
                                matrix, true);
                        Bitmap maskBitmap = BitmapFactory.decodeResource(mContext.getResources(), videoData.mask[frameNum]);
                        Bitmap overlay = Bitmap.createBitmap(bk.getWidth(),
                                bk.getHeight(), bk.getConfig());
                        Canvas canvas = new Canvas(overlay);
                        // The face is centred horizontally on x and placed so that y falls 44% of
                        // the way down the scaled face.
                        canvas.drawBitmap(faceMatrix, videoFrame.x - faceMatrix.getWidth() / 2,
                                videoFrame.y - faceMatrix.getHeight() * 0.44f, mPaint);
                        // DST_IN keeps the overlay's face pixels only where the mask is opaque.
                        // This clips the face to the mask shape before it is composited.
                        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                        canvas.drawBitmap(maskBitmap, null, new RectF(0, 0, videoData.width, videoData.height), mPaint);
                        // The xfermode is cleared because mPaint is reused for the next frame's
                        // face draw, which must paint normally.
                        mPaint.setXfermode(null);
                        Canvas bcanvas = new Canvas(bk);
                        bcanvas.drawBitmap(overlay, 0, 0, null);
                        // The composited bitmap is copied back into a fresh 4-channel image on the
                        // frame. Frames without an image, such as audio, skip this block and are
                        // recorded unchanged.
                        frame.image = opencv_core.IplImage.create(bk.getWidth(), bk.getHeight(), 8, 4);
                        bk.copyPixelsToBuffer(frame.image.getByteBuffer());


                    }
                    recorder.record(frame);

                }
                recorder.stop();
                grabber.stop();
                exported = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }
}
