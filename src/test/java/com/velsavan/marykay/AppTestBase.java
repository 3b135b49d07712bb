package com.velsavan.marykay;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;

import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.AppServer;

/**
 * Runs the app in Robolectric against the stand-in server, which is started before the
 * application is created, with the server setting pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static AppServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 picks a free port; the second argument is the prize count, as newServer in
        // PublishTest passes it.
        server = new AppServer(0, 1);
        System.setProperty("server", server.address());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds; background tasks run meanwhile. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A condition that never holds fails the test after 60 seconds.
        long end = System.currentTimeMillis() + 60_000;
        while (true) {
            // Idling runs posted main-thread work, including AsyncTask results.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // The sleep gives background threads time to progress between checks.
            Thread.sleep(20);
        }
    }

    /** Waits until every AsyncTask queued on the serial executor so far has run and delivered. */
    public static void waitForTasks() throws InterruptedException {
        // An array, so the anonymous task can set the flag.
        final boolean[] done = {false};
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nothing) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                done[0] = true;
            }
        }.execute();
        waitFor(() -> done[0]);
    }

    /** An address on this machine where nothing listens. */
    public static String unreachable() throws Exception {
        // The port is free once the socket closes, so a connection there is refused unless
        // something else takes it.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort();
        }
    }

    /** The activity the given one started last, created and shown. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent started = shadowOf(from).getNextStartedActivity();
        // fail throws, so past this check started is non-null and of the expected class.
        if (started == null || !started.getComponent().getClassName().equals(expected.getName())) {
            fail("expected " + expected.getSimpleName() + " to start, got " + started);
        }
        // The activity is built from the real intent, so extras reach it as in the app.
        return Robolectric.buildActivity(expected, started).setup().get();
    }

    /** Saves what the activity's window shows as a PNG. */
    public static void screenshot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The window must already be laid out; a zero-sized root makes createBitmap throw.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new android.graphics.Canvas(picture));
        try (FileOutputStream out = new FileOutputStream(path)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    protected static android.content.Context app() {
        return RuntimeEnvironment.getApplication();
    }
}
