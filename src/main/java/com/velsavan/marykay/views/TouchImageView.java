/*
 * Draws a bitmap through one matrix that touch gestures change. A first finger drags it, a second
 * switches to pinch-zoom around the midpoint of the two fingers, and lifting any finger ends the
 * gesture. moveTo and reload set the starting placement, and CreatNewPhoto renders the current
 * placement into a bitmap of the view's size.
 */
package com.velsavan.marykay.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Shows a photo under a matrix: one finger drags it, two fingers pinch-zoom it.
 */
public class TouchImageView extends ImageView {
    /** The photo starts at half size; moveTo positions it before that scale is applied. */
    private static final float START_SCALE = 0.5f;
    private static final int NONE = 0;
    private static final int DRAG = 1;
    private static final int ZOOM = 2;

    public Bitmap photo = null;
    private final Matrix matrix = new Matrix();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private float startX = 0;
    private float startY = 0;
    private int mode = NONE;
    private float lastX;
    private float lastY;
    private float lastDistance;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only records the position; the matrix changes when reload is next called.
     */
    public void moveTo(float x, float y) {
        startX = x;
        startY = y;
    }

    /** Puts the photo back at the position given to moveTo, at its starting scale. */
    public void reload() {
        matrix.setTranslate(startX, startY);
        // The scale is applied after the translation, so the offset is halved too: moveTo(100, 40)
        // puts the photo's top left corner at (50, 20).
        matrix.postScale(START_SCALE, START_SCALE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (photo != null && !photo.isRecycled()) {
            canvas.drawBitmap(photo, matrix, paint);
        }
    }

    /** A new bitmap, at the view's size, of the photo as the view shows it. */
    public Bitmap CreatNewPhoto() {
        // Needs the view to have been laid out, since createBitmap rejects a zero width or height.
        Bitmap newPhoto = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        new Canvas(newPhoto).drawBitmap(photo, matrix, paint);
        return newPhoto;
    }

    public void destory() {
        if (photo != null && !photo.isRecycled()) {
            photo.recycle();
        }
        photo = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mode = DRAG;
            lastX = event.getX();
            lastY = event.getY();
            break;
        case MotionEvent.ACTION_POINTER_DOWN:
            mode = ZOOM;
            // The spacing at the moment the second finger lands is the base for the first zoom
            // step.
            lastDistance = distance(event);
            break;
        case MotionEvent.ACTION_MOVE:
            if (mode == DRAG) {
                matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
                lastX = event.getX();
                lastY = event.getY();
            } else if (mode == ZOOM && event.getPointerCount() > 1 && lastDistance > 0) {
                float distance = distance(event);
                // The scale is the ratio of new to previous spacing: fingers moving from 100 to
                // 150 px apart scale by 1.5 around their midpoint.
                matrix.postScale(distance / lastDistance, distance / lastDistance,
                        (event.getX(0) + event.getX(1)) / 2, (event.getY(0) + event.getY(1)) / 2);
                // Each step is measured from the last spacing, so successive steps multiply.
                lastDistance = distance;
            }
            invalidate();
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_CANCEL:
            // Lifting even one of two fingers stops the gesture, so the remaining finger does not
            // drag until it is put down again.
            mode = NONE;
            break;
        }
        // Returning true keeps the gesture's move and up events coming to this view.
        return true;
    }

    private static float distance(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
