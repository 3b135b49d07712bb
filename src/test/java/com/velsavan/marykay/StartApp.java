package com.velsavan.marykay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The README's start: the manifest's application, then the launcher activity as a launcher opens
 * it; what the screen shows after the landing page is saved as target/home.png.
 */
public class StartApp extends AppTestBase {

    @Test
    public void start() throws Exception {
        // The launch intent is whatever the manifest's launcher entry names, so this follows that
        // entry.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity home = Robolectric.buildActivity(launcher, launch).setup().get();
        // Three seconds of main-looper time let delayed work run, such as hiding the landing page,
        // before the screenshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        screenshot(home, "target/home.png");
        System.out.println("home screen saved as target/home.png");
    }
}
