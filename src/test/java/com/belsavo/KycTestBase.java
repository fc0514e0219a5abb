/*
 * Shared setup for the app tests. prepare builds MainActivity without creating it, grants
 * permissions and places the device, and startApp then runs the lifecycle. Other helpers move the
 * device, drive the main looper until the UI reaches a state, and walk through scan, blink,
 * capture and match. System properties name the frame files for the back and front cameras, and
 * FaceDetector.putInFront supplies faces. After each test the camera use cases are unbound.
 */
package com.belsavo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.Button;
import android.widget.TextView;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceDetector;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.BooleanSupplier;

// Drives MainActivity under Robolectric as the host would: permissions, the device's place, the looper.
@RunWith(RobolectricTestRunner.class)
public abstract class KycTestBase {
    /**
     * Spans 600 to 760 by 200 to 392, a 160 by 192 box, the crop size LivePhotoTest expects.
     */
    protected static final Rect LIVE_BOX = new Rect(600, 200, 760, 392); // where faceFrame draws the face
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    protected void startApp(double latitude, double longitude, String address, boolean granted) {
        prepare(latitude, longitude, address, granted);
        activity = controller.setup().get();
    }

    // Builds MainActivity, not yet created, on a device with (or without) the permissions, at the place.
    protected void prepare(double latitude, double longitude, String address, boolean granted) {
        // Built but not created, so tests can still change permissions and providers before setup.
        controller = Robolectric.buildActivity(MainActivity.class);
        if (granted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        moveDevice(latitude, longitude, address);
    }

    protected LocationManager locationManager() {
        // controller.get() exists before onCreate, so the shadow LocationManager can be set up
        // early.
        return controller.get().getSystemService(LocationManager.class);
    }

    protected void moveDevice(double latitude, double longitude, String address) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // Current wall-clock and elapsed times are set so the fix counts as fresh.
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        // The geocoded address changes together with the place.
        HostGeocoder.setAddress(latitude, longitude, address);
    }

    // Runs the main looper until the condition holds.
    protected static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
        // Sleeps 20 ms between checks because background threads need real time. Idling the main
        // looper runs what they post, such as LocationHelper's callback.
        for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Scans a Secure QR holding the photo (then moved 0.01 degrees north); the front camera shows the frame.
    protected void scanAadhaar(BufferedImage photo, File frontFrame) throws Exception {
        System.setProperty("camera.back", TestData.qrFrame(TestData.secureQr(TestData.V2_FIELDS, TestData.jp2(photo))).getPath());
        System.setProperty("camera.front", frontFrame.getPath());
        startApp(12.9716, 77.5946, "MG Road", true);
        waitFor(() -> "Scan Aadhaar QR".contentEquals(actionButton().getText()), 5000);
        // Moved only after the scan button shows, so the location taken at scan time lies 0.01
        // degrees north of the start.
        moveDevice(12.9816, 77.5946, "Indiranagar");
        waitFor(() -> "Capture Live Photo".contentEquals(actionButton().getText()), 20000);
        long settled = System.currentTimeMillis() + 1000; // frames already on their way may scan again
        waitFor(() -> System.currentTimeMillis() > settled, 2000);
    }

    // Open, closed, open eyes in front of the camera, at the face's box.
    protected void blink() throws Exception {
        Rect box = LIVE_BOX;
        // Eye-open probabilities 0.9, 0.1 and 0.9 form the open, closed, open pattern. The method
        // then waits until capture is enabled.
        FaceDetector.putInFront(new Face(box, 0.9f, 0.9f), new Face(box, 0.1f, 0.1f), new Face(box, 0.9f, 0.9f));
        waitFor(() -> actionButton().isEnabled(), 10000);
    }

    // From the start to "Submit KYC Data": scan, blink, capture and match, back at MG Road.
    protected void matchFaces(BufferedImage aadhaarPhoto, BufferedImage liveFace) throws Exception {
        scanAadhaar(aadhaarPhoto, TestData.faceFrame(liveFace));
        blink();
        press("Match Faces");
        // Back at the start point before submitting, so the last location line shows 0 meters.
        moveDevice(12.9716, 77.5946, "MG Road");
        press("Submit KYC Data");
    }

    protected void press(String expectedNextAction) throws Exception {
        actionButton().performClick();
        waitFor(() -> expectedNextAction.contentEquals(actionButton().getText()), 20000);
    }

    protected String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    protected Button actionButton() {
        return activity.findViewById(R.id.btnAction);
    }

    @After
    public void stopCamera() throws Exception {
        // Unbinds the camera use cases so no camera work carries into the next test.
        if (activity != null) ProcessCameraProvider.getInstance(activity).get().unbindAll();
    }
}
