/*
 * Tests the live-photo step and LivenessDetector. Capture is refused without a blink, and after a
 * blink the crop's size, colour and Location3 are checked. Liveness needs open, closed, open,
 * ignores winks and starts over after each success. check counts blink callbacks in a static
 * field.
 */
package com.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belsavo.liveness.LivenessDetector;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LivePhotoTest extends KycTestBase {
    @Test
    public void blinkEnablesCaptureWhichCropsTheFaceThenLocation3() throws Exception {
        java.awt.image.BufferedImage face = TestData.face(java.awt.Color.ORANGE, java.awt.Color.WHITE, true);
        check(0.9f, 0.9f);
        // Leaves the detector after open then closed. A single open face shown later must still
        // not pass the capture check.
        check(0.1f, 0.1f); // a blink begun before this session
        scanAadhaar(face, TestData.faceFrame(face));
        FaceDetector.putInFront(new Face(LIVE_BOX, 0.9f, 0.9f));
        long seen = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > seen, 2000);
        actionButton().performClick();
        assertEquals("Please blink first!", ShadowToast.getTextOfLatestToast());

        blink();
        assertEquals("Blink detected!", ShadowToast.getTextOfLatestToast());
        // Moved 0.01 degrees east. Near 13 degrees latitude that is about 1.08 km, matching the
        // expected 1084 meters.
        moveDevice(12.9716, 77.6046, "Domlur");
        press("Match Faces");
        Bitmap live = MainActivity.livePhotoBitmap;
        assertEquals(160, live.getWidth());
        assertEquals(192, live.getHeight());
        // Centre of the 160x192 crop. awt's ORANGE is 255, 200, 0, and each channel may drift by
        // up to 11 through YUV.
        int centre = live.getPixel(80, 70); // the orange face, through the camera's YUV
        assertTrue(Math.abs(Color.red(centre) - 255) < 12 && Math.abs(Color.green(centre) - 200) < 12 && Color.blue(centre) < 12);
        assertTrue(text(R.id.txtLocation), text(R.id.txtLocation).endsWith("\nLocation3 : Domlur, 1084 Meters"));
    }

    private static int blinks;

    private static boolean check(float left, float right) {
        int before = blinks;
        LivenessDetector.check(new Face(LIVE_BOX, left, right), () -> blinks++);
        // True only when this call fired the callback.
        return blinks > before;
    }

    @Test
    public void livenessNeedsOpenClosedOpenAndStartsAgainAfterSuccess() {
        check(0.9f, 0.9f);
        check(0.1f, 0.1f);
        assertTrue(check(0.9f, 0.9f)); // now known to start from nothing

        assertFalse(check(0.1f, 0.9f)); // a wink is no blink
        assertFalse(check(0.9f, 0.9f));
        assertFalse(check(0.9f, 0.1f));
        assertFalse(check(0.9f, 0.9f));
        // The detector may fire on the closing or on the reopening; the right side runs only if
        // the left did not fire.
        assertTrue(check(0.1f, 0.1f) || check(0.9f, 0.9f));

        assertFalse(check(0.9f, 0.9f)); // success started it over
        assertFalse(check(0.9f, 0.9f));
    }
}
