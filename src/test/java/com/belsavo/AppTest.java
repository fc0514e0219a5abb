/*
 * Robolectric tests of MainActivity's start-up and menus. They cover the first location line and
 * the scan button, and how denied location and camera permissions are asked for again or reported.
 * They also cover the location-settings request when no provider is on, and saving the API URL
 * through the settings dialog. Each test builds the activity through KycTestBase and drives the
 * main looper with waitFor.
 */
package com.belsavo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.widget.EditText;

import com.belsavo.helper.SettingsHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

public class AppTest extends KycTestBase {
    /**
     * Must equal SettingsHelper's default, which the dialog shows first and its default button
     * saves.
     */
    private static final String DEFAULT_URL = "http://api.example:4050/insert-aadhar-attendence-details/YOUR_API_TOKEN";

    @Test
    public void startShowsTimeAndLocation1ThenScanButton() throws Exception {
        startApp(12.9716, 77.5946, "MG Road, Bengaluru", true);
        waitFor(() -> "Scan Aadhaar QR".contentEquals(actionButton().getText()), 5000);
        // Expects a day-month-year timestamp, then a line labelled Location1 holding the address
        // HostGeocoder returns.
        assertTrue(text(R.id.txtLocation), text(R.id.txtLocation).matches("\\d\\d-\\w+-\\d{4} .+\\nLocation1 : MG Road, Bengaluru"));
    }

    @Test
    public void withoutPermissionsTheyAreRequestedAgainOnlyWhileAndroidMayAsk() throws Exception {
        startApp(12.9716, 77.5946, "MG Road", false);
        // LocationHelper.start asks for both location permissions when neither is granted.
        assertArrayEquals(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Without permission no fix arrives, so the label keeps its placeholder text.
        assertEquals("Fetching Location...", text(R.id.txtLocation));
        // After a denial while Android may still show a rationale, the app asks again. Once it may
        // not, the app only shows a toast.
        assertTrue(deniedAndAskedAgain(true));
        assertFalse(deniedAndAskedAgain(false)); // denied for good
        assertEquals("Location permission is required. Please allow.", ShadowToast.getTextOfLatestToast());

        prepare(12.9716, 77.5946, "MG Road", true);
        // prepare granted all three permissions; this takes the camera away again before the
        // activity is created.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity = controller.setup().get();
        waitFor(() -> "Scan Aadhaar QR".contentEquals(actionButton().getText()), 5000);
        assertFalse(deniedAndAskedAgain(false));
        assertEquals("Camera permission is required to use this app.", ShadowToast.getTextOfLatestToast());
    }

    // Denies the latest permission request; true when the app asks again.
    private boolean deniedAndAskedAgain(boolean mayAsk) {
        // This request object is compared by identity at the end, so a new request for the same
        // permissions still counts.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Only the first requested permission's rationale flag is set.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(request.requestedPermissions[0], mayAsk);
        // The permission request went out as an activity for result, so the denial is delivered
        // through that intent with the extras the permission contract reads.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return shadowOf(activity).getLastRequestedPermission() != request;
    }

    @Test
    public void withLocationOffTheSettingsRequestGoesThroughGpsLauncher() {
        prepare(12.9716, 77.5946, "MG Road", true);
        // With both providers off, LocationHelper launches the settings request through its GPS
        // launcher instead of fetching a fix.
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        activity = controller.setup().get();
        assertNotNull(shadowOf(activity).getLastIntentSenderRequest());
        assertEquals("Fetching Location...", text(R.id.txtLocation));
    }

    private Dialog openSettings() {
        shadowOf(activity).clickMenuItem(R.id.action_settings);
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void settingsSaveTypedOrDefaultUrlAndRefuseEmpty() {
        startApp(12.9716, 77.5946, "MG Road", true);
        Dialog settings = openSettings();
        assertEquals(DEFAULT_URL, ((EditText) settings.findViewById(R.id.edit_text_api_url)).getText().toString());
        ((EditText) settings.findViewById(R.id.edit_text_api_url)).setText(" http://127.0.0.1:4050/insert-aadhar-attendence-details/T ");
        // The typed URL has spaces around it, and it is expected back trimmed.
        settings.findViewById(R.id.btn_save_settings).performClick();
        assertEquals("API URL saved!", ShadowToast.getTextOfLatestToast());
        // Recreating the activity shows that the value lives in SharedPreferences, not only in the
        // dialog.
        activity = controller.recreate().get();
        assertEquals("http://127.0.0.1:4050/insert-aadhar-attendence-details/T", new SettingsHelper(activity).getApiUrl());

        settings = openSettings();
        ((EditText) settings.findViewById(R.id.edit_text_api_url)).setText("  ");
        // Whitespace alone counts as empty and leaves the dialog open.
        settings.findViewById(R.id.btn_save_settings).performClick();
        assertEquals("API URL cannot be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(settings.isShowing());
        settings.findViewById(R.id.btn_save_settingsdefault).performClick();
        assertEquals(DEFAULT_URL, new SettingsHelper(activity).getApiUrl());
    }

    @Test
    public void aboutOpens() {
        startApp(12.9716, 77.5946, "MG Road", true);
        shadowOf(activity).clickMenuItem(R.id.action_about_us);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
