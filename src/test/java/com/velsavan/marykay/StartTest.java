/*
 * Checks what the application does from its start: the asset video is copied to external storage,
 * registration stores is_login and the open UDID in the MaryKay preferences, the landing page
 * shows only once, the home button moves on, and the crash handler passes exceptions on. The
 * failure test points the "server" system property at unreachable() and puts server.address() back
 * in a finally block, so later tests still reach the test server even if signup throws.
 */
package com.velsavan.marykay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.velsavan.marykay.activity.CrashHandler;
import com.velsavan.marykay.activity.HeadChooseActivity;
import com.velsavan.marykay.activity.MainActivity;
import com.velsavan.marykay.activity.TheApplication;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    private SharedPreferences prefs() {
        return app().getSharedPreferences("MaryKay", Context.MODE_PRIVATE);
    }

    @Test
    public void startCopiesTheVideoRegistersAndShowsTheLandingPageOnce() throws Exception {
        // No wait comes before this read, so the copy has to be finished by the time a test body
        // runs.
        File video = new File(Environment.getExternalStorageDirectory(), "marykay/vid.mp4");
        assertArrayEquals(app().getAssets().open("vid.mp4").readAllBytes(), Files.readAllBytes(video.toPath()));

        // Registration is read only after waitForTasks, since the stored values are expected from
        // work still pending at start.
        waitForTasks();
        assertTrue(prefs().getBoolean("is_login", false));
        assertEquals(TheApplication.getInstance().getOpenUDID(), prefs().getString("openudid", null));

        // startUp is set by hand because the landing page shows only while it is true; the second
        // activity below, built after it was cleared, keeps the page hidden.
        TheApplication.startUp = true;
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, home.findViewById(R.id.landingPage).getVisibility());
        // Three seconds of main-looper time run whatever hides the landing page, which also clears
        // startUp.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, home.findViewById(R.id.landingPage).getVisibility());
        assertFalse(TheApplication.startUp);

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(R.id.landingPage).getVisibility());
    }

    @Test
    public void homeButtonOpensItsScreen() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(R.id.button_2).performClick();
        next(home, HeadChooseActivity.class);
        assertTrue(home.isFinishing());
    }

    @Test
    public void failedRegistrationIsNotStored() throws Exception {
        waitForTasks();
        // Cleared after the start-up registration has finished, so its stored values cannot pass
        // for this one.
        prefs().edit().clear().commit();
        System.setProperty("server", unreachable());
        try {
            TheApplication.getInstance().signup();
            waitForTasks();
        } finally {
            System.setProperty("server", server.address());
        }
        assertFalse(prefs().getBoolean("is_login", false));
        assertFalse(prefs().contains("openudid"));
    }

    @Test
    public void crashHandlerLogsAndHandsOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        assertSame(CrashHandler.getInstance(), before);
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // The test's handler has to be the default before init, so that init takes it as the
            // one to hand exceptions on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
            CrashHandler.getInstance().init(app());
            Thread crashing = new Thread(() -> {
                throw new IllegalStateException("crash");
            });
            crashing.start();
            // join makes sure the handler chain has run before the list is checked.
            crashing.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertEquals(1, handedOn.size());
        assertEquals("crash", handedOn.get(0).getMessage());
    }
}
