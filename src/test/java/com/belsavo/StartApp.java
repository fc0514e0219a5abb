/*
 * Runs the app for a set time and prints its screen instead of asserting anything. After the base
 * class's prepare, the activity is created and its screen printed before start and resume, then
 * the main looper is idled every 50 ms until the time is up. printScreen walks the window's view
 * tree through collect and returns the text it built, which the loop passes back in so that a
 * screen is printed only when it changed.
 */
package com.belsavo;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

// Starts the app under Robolectric, which is the host here: grants the permissions, puts the device at
// -Dlatitude/-Dlongitude with the address -Daddress, starts MainActivity, runs the main looper for
// -Dseconds and prints the texts that the screen shows whenever they change. Camera frames come from
// the image files named by -Dcamera.back and -Dcamera.front. Left out of the test run: see README.md.
public class StartApp extends KycTestBase {

    @Test
    public void run() throws Exception {
        prepare(Double.parseDouble(System.getProperty("latitude", "12.9716")),
                Double.parseDouble(System.getProperty("longitude", "77.5946")),
                System.getProperty("address", "MG Road, Bengaluru, Karnataka 560001, India"), true);
        activity = controller.create().get();
        // Starting from an empty string prints any text onCreate put on screen, while a screen
        // with no text prints nothing.
        String shown = printScreen("");
        controller.start().postCreate(null).resume().visible();
        long end = System.currentTimeMillis() + 1000 * Long.parseLong(System.getProperty("seconds", "5"));
        while (System.currentTimeMillis() < end) {
            // This runs the work other threads have posted to the main thread, so the screen can
            // change between prints.
            shadowOf(Looper.getMainLooper()).idle();
            shown = printScreen(shown);
            Thread.sleep(50);
        }
    }

    private String printScreen(String before) {
        StringBuilder screen = new StringBuilder();
        collect(activity.getWindow().getDecorView(), screen);
        if (!screen.toString().equals(before)) System.out.println("---- screen ----\n" + screen);
        return screen.toString();
    }

    private static void collect(View view, StringBuilder screen) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            screen.append(view.getClass().getSimpleName()).append(": ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), screen);
        }
    }
}
