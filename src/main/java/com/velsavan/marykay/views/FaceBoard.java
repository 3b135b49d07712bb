package com.velsavan.marykay.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.velsavan.marykay.Tools.VideoData;

public class FaceBoard extends SurfaceView implements SurfaceHolder.Callback {
    private Bitmap face = null;
    private Bitmap mask = null;
    private VideoData videoData = null;
    private VideoData fullScreenVideoData = null;
    private VideoData windowVideoData = null;
    private VideoData.VideoFrame frame = null;
    private int MaskIndex_now = 0;
    private int MaskIndex_loaded = 0;
    private SurfaceHolder holder = null;
    private Paint mPaint;
    private Paint clearPaint;
    private VideoData.VideoFrame pre_value = null;
    public static Bitmap faceOr;

    public FaceBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        holder = this.getHolder();
        holder.addCallback(this);
        holder.setFormat(PixelFormat.RGBA_8888);
        mPaint = new Paint();
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public void setFullScreen(Boolean isfull) {
        if (isfull) {
            videoData = fullScreenVideoData;
        } else {
            videoData = windowVideoData;
        }
        VideoData.VideoFrame value = videoData.head.videoframes[0];
        Matrix matrix = new Matrix();
        matrix.postScale(value.scale, value.scale);
        matrix.postRotate(value.rotate);
        if (faceOr != null) {
            face = Bitmap.createBitmap(faceOr, 0, 0, faceOr.getWidth(), faceOr.getHeight(), matrix, true);
        } else {
            // A 1x1 blank bitmap keeps Draw from failing when no source face is set.
            face = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    public void init(Context ctx, float fullScreenScale, float windowScale) {
        fullScreenVideoData = new VideoData();
        fullScreenVideoData.init(ctx, fullScreenScale);
        windowVideoData = new VideoData();
        windowVideoData.init(ctx, windowScale);
        videoData = fullScreenVideoData;

        VideoData.VideoFrame value = videoData.head.videoframes[0];
        Matrix matrix = new Matrix();
        matrix.postScale(value.scale, value.scale);
        matrix.postRotate(value.rotate);
        if (faceOr != null) {
            face = Bitmap.createBitmap(faceOr, 0, 0, faceOr.getWidth(), faceOr.getHeight(), matrix, true);
        } else {
            face = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }
    }

    public void setVideoFrame(int frameValue) {
        if (frameValue >= 0 && frameValue < videoData.head.videoframes.length) {
            VideoData.VideoFrame value = videoData.head.videoframes[frameValue];
            // The face bitmap is rebuilt only when scale drops by more than 0.5 or rotation by
            // more than 1 degree against pre_value; increases never trigger a rebuild. pre_value
            // is never assigned here, so it stays null and every frame rebuilds. Without a source
            // face the blank one from init stays.
            if (faceOr != null && (pre_value == null || pre_value.scale - value.scale > 0.5 || pre_value.rotate - value.rotate > 1.0f)) {
                Matrix matrix = new Matrix();
                matrix.postScale(value.scale, value.scale);
                matrix.postRotate(value.rotate);
                face = Bitmap.createBitmap(faceOr, 0, 0, faceOr.getWidth(), faceOr.getHeight(), matrix, true);
            }

            // The draw threads read the index, the mask and the frame under the holder's lock, and
            // the frame is set before the draw thread starts.
            synchronized (holder) {
                MaskIndex_now = frameValue;
                if (mask == null) {
                    loadMask(MaskIndex_now);
                }
                frame = value;
            }

            DrawFrame drawFrame = new DrawFrame();
            drawFrame.start();
        }
    }

    /** Replaces the held mask with the given frame's; called under the holder's lock. */
    private void loadMask(int index) {
        if (mask != null) {
            mask.recycle();
        }
        mask = BitmapFactory.decodeResource(getResources(), videoData.mask[index]);
        MaskIndex_loaded = index;
    }

    class LoadMask extends Thread {
        public void run() {
        }
    };

    class DrawFrame extends Thread {
        public void run() {
            // Draw threads are started per frame and may overlap; locking on the holder keeps one
            // lockCanvas/unlockCanvasAndPost pair at a time.
            synchronized (holder) {
                try {
                    // The preloaded mask is for the frame after the one drawn last; a frame reached
                    // otherwise, by a seek or a skipped frame, loads its own.
                    if (MaskIndex_loaded != MaskIndex_now) {
                        loadMask(MaskIndex_now);
                    }
                    // lockCanvas returns null before the surface exists; Draw then throws, the
                    // catch ignores it and that frame is skipped. A locked canvas is always posted.
                    Canvas canvas = holder.lockCanvas();
                    try {
                        Draw(canvas);
                    } finally {
                        holder.unlockCanvasAndPost(canvas);
                    }

                    // preload the mask for the next frame; the last frame has none after it
                    if (MaskIndex_now + 1 < videoData.mask.length) {
                        loadMask(MaskIndex_now + 1);
                    }
                } catch (Exception e) {

                }
            }
        }
    };

    protected void Draw(Canvas canvas) {
        // CLEAR resets the whole canvas to transparent so nothing from the previous frame remains.
        canvas.drawPaint(clearPaint);
        // Centers the face horizontally on frame.x and puts 44% of its height above frame.y; a
        // 200x300 face at (500, 400) is drawn from (400, 268).
        canvas.drawBitmap(face, frame.x - face.getWidth() / 2, frame.y - face.getHeight() * 0.44f, mPaint);

        // DST_IN keeps the face pixels only where the mask is opaque, cutting the face to the mask
        // shape.
        mPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        canvas.drawBitmap(mask, null, new RectF(0, 0, videoData.width, videoData.height), mPaint);
        mPaint.setXfermode(null);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i1, int i2) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {

    }
}
