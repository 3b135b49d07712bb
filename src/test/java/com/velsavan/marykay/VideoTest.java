/*
 * Drives the head-photo path: a photo picked from the gallery or taken by the camera opens the
 * crop screen, touch drags and pinches move and scale it, confirming stores the cropped face in
 * the static FaceBoard.faceOr, and the share screen draws that face over each video frame and can
 * export the result. The preview tests seek the VideoView and then call FaceBoard's private Draw
 * by reflection onto an offscreen bitmap, checking the pixel at each frame's head position. The
 * export test decodes the written file with the bytedeco FFmpegFrameGrabber and checks every
 * frame. Each test that reaches the share screen sets faceOr before building ShareActivity.
 */
package com.velsavan.marykay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.widget.VideoView;

import com.velsavan.marykay.Tools.ExportToVideo;
import com.velsavan.marykay.activity.HeadChooseActivity;
import com.velsavan.marykay.activity.HeadCropActivity;
import com.velsavan.marykay.activity.ShareActivity;
import com.velsavan.marykay.views.FaceBoard;
import com.velsavan.marykay.views.TouchImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.time.Duration;

import org.bytedeco.javacv.FFmpegFrameGrabber;
import org.bytedeco.javacv.Frame;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class VideoTest extends AppTestBase {
    // Where demo.json puts the head (the middle of its mask) in frames 0-24 and 25-49.
    private static final int[] HEAD_A = {110, 157};
    /**
     * These coordinates are read as raw pixels of the exported frames, and in the preview they are
     * multiplied by a view's height over 401.
     */
    private static final int[] HEAD_B = {162, 177};

    /**
     * Writes a solid 300x400 PNG to picked.png in external storage, the file the gallery result
     * points at; each call overwrites the one before.
     */
    private static File photo(int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(Environment.getExternalStorageDirectory(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static HeadCropActivity openCrop(HeadChooseActivity choose) {
        HeadCropActivity crop = next(choose, HeadCropActivity.class);
        // Idling the main looper runs work the crop screen posted on start before its views are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return crop;
    }

    @Test
    public void pickedPhotoIsCroppedIntoTheFaceAndOpensThePreview() throws Exception {
        HeadChooseActivity choose = Robolectric.buildActivity(HeadChooseActivity.class).setup().get();
        choose.findViewById(R.id.button_2).performClick();
        Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        // A cancelled pick must not close the chooser.
        shadowOf(choose).receiveResult(pick, Activity.RESULT_CANCELED, null);
        assertFalse(choose.isFinishing());

        shadowOf(choose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo(Color.RED))));
        HeadCropActivity crop = openCrop(choose);
        crop.findViewById(R.id.querenButton).performClick();

        // The confirmed face is 153x203; (76, 101) is its integer middle.
        assertEquals(153, FaceBoard.faceOr.getWidth());
        assertEquals(203, FaceBoard.faceOr.getHeight());
        // The photo starts centred at half size, so the middle is photo and the corners are not.
        assertEquals(Color.RED, FaceBoard.faceOr.getPixel(76, 101));
        assertEquals(0, Color.alpha(FaceBoard.faceOr.getPixel(2, 2)));
        next(crop, ShareActivity.class).findViewById(R.id.backHome).performClick();
    }

    @Test
    public void cameraPhotoOpensTheCrop() throws Exception {
        HeadChooseActivity choose = Robolectric.buildActivity(HeadChooseActivity.class).setup().get();
        choose.findViewById(R.id.button_1).performClick();
        Intent capture = shadowOf(choose).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Bitmap taken = Bitmap.createBitmap(300, 400, Bitmap.Config.ARGB_8888);
        taken.eraseColor(Color.GREEN);

        // The camera result carries the photo as the "data" extra bitmap rather than as a URI.
        shadowOf(choose).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", taken));
        HeadCropActivity crop = openCrop(choose);
        TouchImageView face = crop.findViewById(R.id.face);
        assertEquals(Color.GREEN, face.CreatNewPhoto().getPixel(face.getWidth() / 2, face.getHeight() / 2));
    }

    /**
     * Builds a MotionEvent from x, y pairs, one pointer per pair with ids 0, 1 and so on, so the
     * second pair is the pointer whose index is shifted into ACTION_POINTER_DOWN below; times,
     * meta state and flags are all zero.
     */
    private static MotionEvent touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        return MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragMovesAndPinchZoomsThePhoto() throws Exception {
        HeadChooseActivity choose = Robolectric.buildActivity(HeadChooseActivity.class).setup().get();
        choose.findViewById(R.id.button_2).performClick();
        shadowOf(choose).receiveResult(shadowOf(choose).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(photo(Color.RED))));
        TouchImageView face = openCrop(choose).findViewById(R.id.face);
        int w = face.getWidth();
        int h = face.getHeight();
        // The 300x400 photo shows at 150x200 in the middle of the view.
        int left = (w - 150) / 2;
        assertEquals(Color.RED, face.CreatNewPhoto().getPixel(left + 5, h / 2));

        // Dragging 50 px right moves the photo's left edge from left to left + 50, so left + 5 is
        // uncovered while left + 175 lies inside its new span of left + 50 to left + 200.
        face.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 100));
        face.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 150, 100));
        face.onTouchEvent(touch(MotionEvent.ACTION_UP, 150, 100));
        Bitmap dragged = face.CreatNewPhoto();
        assertEquals(0, Color.alpha(dragged.getPixel(left + 5, h / 2)));
        assertEquals(Color.RED, dragged.getPixel(left + 150 + 25, h / 2));

        // The pinch starts with two pointers 40 px apart about the middle and spreads them to 160
        // px apart, so the enlarged photo covers the left edge and the top row of the view again.
        face.onTouchEvent(touch(MotionEvent.ACTION_DOWN, w / 2f, h / 2f - 20));
        face.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), w / 2f, h / 2f - 20, w / 2f, h / 2f + 20));
        face.onTouchEvent(touch(MotionEvent.ACTION_MOVE, w / 2f, h / 2f - 80, w / 2f, h / 2f + 80));
        Bitmap zoomed = face.CreatNewPhoto();
        assertEquals(Color.RED, zoomed.getPixel(left + 5, h / 2));
        assertEquals(Color.RED, zoomed.getPixel(w / 2, 2));
    }

    private static ShareActivity preview(int faceColor) {
        // The face is set before the share screen is built, at the 153x203 size the crop screen
        // gives; 1.5 s of looper time then runs its start-up work.
        FaceBoard.faceOr = Bitmap.createBitmap(153, 203, Bitmap.Config.ARGB_8888);
        FaceBoard.faceOr.eraseColor(faceColor);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        return share;
    }

    /** Plays the video to the frame and returns what the face board draws for it. */
    private static Bitmap drawnAt(ShareActivity share, int frame) throws Exception {
        VideoView video = share.findViewById(R.id.videoview);
        FaceBoard board = share.findViewById(R.id.faceBoard);
        // The board's private frame field and mask indices are read by reflection to tell when the
        // seek has been taken up.
        Field current = FaceBoard.class.getDeclaredField("frame");
        current.setAccessible(true);
        Field shown = FaceBoard.class.getDeclaredField("MaskIndex_now");
        Field loaded = FaceBoard.class.getDeclaredField("MaskIndex_loaded");
        shown.setAccessible(true);
        loaded.setAccessible(true);
        Object before = current.get(board);
        // Seeks at 40 ms a frame, so frame 30 is 1200 ms, inside frames 25-49 where HEAD_B holds,
        // and frame 10 is 400 ms, inside HEAD_A's range.
        video.seekTo(frame * 40);
        // Until the frame is set and its draw thread has the frame's mask.
        waitFor(() -> {
            try {
                // Reading under the SurfaceHolder's monitor keeps the fields from changing
                // mid-check with any FaceBoard code that locks the same holder; the same lock is
                // held while drawing below.
                synchronized (board.getHolder()) {
                    return current.get(board) != before && shown.getInt(board) == loaded.getInt(board);
                }
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        Bitmap drawn = Bitmap.createBitmap(board.getWidth(), board.getHeight(), Bitmap.Config.ARGB_8888);
        Method draw = FaceBoard.class.getDeclaredMethod("Draw", Canvas.class);
        draw.setAccessible(true);
        synchronized (board.getHolder()) {
            draw.invoke(board, new Canvas(drawn));
        }
        return drawn;
    }

    private static boolean faceAt(Bitmap drawn, int[] head, float scale) {
        // True when the pixel at the head position, scaled from video pixels to view pixels, is
        // exactly red.
        return drawn.getPixel((int) (head[0] * scale), (int) (head[1] * scale)) == Color.RED;
    }

    @Test
    public void previewDrawsTheFaceOfEachFrameAtTheWindowsScale() throws Exception {
        ShareActivity share = preview(Color.RED);
        // full is the scale while the video fills its view, windowed the scale once it is shrunk
        // to video_content_size.
        float full = share.findViewById(R.id.videoview).getHeight() / 401f;
        float windowed = share.findViewById(R.id.video_content_size).getHeight() / 401f;
        Bitmap drawn = drawnAt(share, 30);
        assertTrue(faceAt(drawn, HEAD_B, full));
        assertFalse(faceAt(drawn, HEAD_A, full));

        // The first tap after start shrinks the video window to video_content_size's width, and
        // frame 31 is then drawn at that scale; each drawnAt call uses a new frame so the board's
        // frame field has a new value to wait for.
        share.findViewById(R.id.control_fullscreen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(share.findViewById(R.id.video_content_size).getWidth(), share.findViewById(R.id.videoWindow).getWidth());
        drawn = drawnAt(share, 31);
        assertTrue(faceAt(drawn, HEAD_B, windowed));
        assertFalse(faceAt(drawn, HEAD_A, full));

        share.findViewById(R.id.control_fullscreen).performClick();
        VideoView video = share.findViewById(R.id.videoview);
        // After a second tap, the completion listener is fired directly instead of playing to the
        // end, and completion brings the window back to the content size.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(share.findViewById(R.id.video_content_size).getWidth(), share.findViewById(R.id.videoWindow).getWidth());
        assertTrue(faceAt(drawnAt(share, 32), HEAD_B, windowed));
        // Back to a frame before, whose mask is another.
        drawn = drawnAt(share, 10);
        assertTrue(faceAt(drawn, HEAD_A, windowed));
        assertFalse(faceAt(drawn, HEAD_B, windowed));
        // After the end the first tap on full screen goes full screen.
        share.findViewById(R.id.control_fullscreen).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Full screen here means the display's width.
        assertEquals(app().getResources().getDisplayMetrics().widthPixels, share.findViewById(R.id.videoWindow).getWidth());
        share.findViewById(R.id.backHome).performClick();
    }

    @Test
    public void previewWithoutAFacePlaysWithNoneDrawnAndItsFrameTaskEndsWithIt() throws Exception {
        FaceBoard.faceOr = null;
        ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        float full = controller.get().findViewById(R.id.videoview).getHeight() / 401f;
        Bitmap drawn = drawnAt(controller.get(), 30);
        // With no face the board still follows the video, but the pixel at the head stays fully
        // transparent.
        assertEquals(0, Color.alpha(drawn.getPixel((int) (HEAD_B[0] * full), (int) (HEAD_B[1] * full))));

        Field task = ShareActivity.class.getDeclaredField("videoAsyncTask");
        task.setAccessible(true);
        // Running the activity through pause, stop and destroy must cancel the frame task held in
        // videoAsyncTask.
        controller.pause().stop().destroy();
        assertTrue(((AsyncTask<?, ?, ?>) task.get(controller.get())).isCancelled());
    }

    private static int[] rgb(Frame frame, int[] at) {
        // grabImage gives packed 3-byte pixels in blue, green, red order, so the index is row
        // times stride plus x times 3 and the bytes are read back to front into red, green, blue;
        // & 0xff turns signed bytes into 0-255.
        ByteBuffer pixels = (ByteBuffer) frame.image[0];
        int i = at[1] * frame.imageStride + at[0] * 3;
        return new int[] {pixels.get(i + 2) & 0xff, pixels.get(i + 1) & 0xff, pixels.get(i) & 0xff};
    }

    private static void assertColour(int[] expected, int[] actual) {
        for (int c = 0; c < 3; c++) {
            // Each channel may be off by up to 40, for the loss of video encoding.
            assertEquals(expected[c], actual[c], 40);
        }
    }

    @Test
    public void saveWritesTheVideoWithTheFaceInEveryFrame() throws Exception {
        // Green, as Robolectric keeps ARGB_8888 bitmaps as BGRA where a device keeps RGBA, so the
        // export's raw pixel copies swap red and blue here.
        ShareActivity share = preview(Color.GREEN);
        share.findViewById(R.id.toSave).performClick();
        // Export runs in the background: the test waits for ExportToVideo.exported, then for the
        // toast, before leaving the screen.
        waitFor(() -> ExportToVideo.exported);
        waitFor(() -> "视频已导出至相册".equals(ShadowToast.getTextOfLatestToast()));
        share.findViewById(R.id.backHome).performClick();

        // Green survives the red-blue swap, so the face reads green; blue is expected at the
        // corner pixel (10, 10) and where the other head would be.
        int[] green = {0, 255, 0};
        int[] blue = {0, 0, 255};
        FFmpegFrameGrabber grabber = new FFmpegFrameGrabber(Environment.getExternalStorageDirectory() + "/示例V脸操.mp4");
        grabber.start();
        int frames = 0;
        Frame frame;
        while ((frame = grabber.grabImage()) != null) {
            // Frames 0-24 carry the head at HEAD_A and 25-49 at HEAD_B, the same ranges the
            // preview tests seek into.
            int[] head = frames < 25 ? HEAD_A : HEAD_B;
            int[] other = frames < 25 ? HEAD_B : HEAD_A;
            assertColour(green, rgb(frame, head));
            assertColour(blue, rgb(frame, new int[] {10, 10}));
            assertColour(blue, rgb(frame, other));
            frames++;
        }
        grabber.stop();
        grabber.release();
        // Exactly 50 frames are written, two runs of 25.
        assertEquals(50, frames);
    }
}
