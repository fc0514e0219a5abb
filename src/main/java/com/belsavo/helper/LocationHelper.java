/*
 * Gets one location fix and reports it on the main thread. start checks permission, then picks a
 * provider, then asks the platform for a fix. Each missing precondition instead launches one of
 * the caller's launchers and returns, so the caller must call start again once that result
 * arrives. The fix goes to resolve on a single background thread, which looks up an address with
 * Geocoder and posts latitude, longitude and address text to the main looper.
 */
package com.belsavo.helper;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.core.content.ContextCompat;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// Fetches the device's current location and its address, asking for permission or for location to be
// turned on where needed.
public class LocationHelper {

    private static final String TAG = "LocationHelper";

    /**
     * Called on the main thread with an address that is never null: the coordinates as text when
     * no address line is found.
     */
    public interface Callback {
        void onLocation(double latitude, double longitude, String address);
    }

    private final Activity activity;
    private final ActivityResultLauncher<String[]> permissionLauncher;
    private final ActivityResultLauncher<IntentSenderRequest> gpsLauncher;
    private final LocationManager locationManager;
    /**
     * A single thread, so fixes and address lookups are handled one at a time in order.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public LocationHelper(Activity activity, ActivityResultLauncher<String[]> permissionLauncher,
                          ActivityResultLauncher<IntentSenderRequest> gpsLauncher) {
        this.activity = activity;
        this.permissionLauncher = permissionLauncher;
        this.gpsLauncher = gpsLauncher;
        this.locationManager = (LocationManager) activity.getSystemService(Activity.LOCATION_SERVICE);
    }

    public void start(Callback callback) {
        // Either permission is enough; only when both are missing are both requested.
        if (!granted(Manifest.permission.ACCESS_FINE_LOCATION) && !granted(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissionLauncher.launch(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
            return;
        }
        // GPS is preferred and network is the fallback; null means location is off.
        String provider = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? LocationManager.GPS_PROVIDER
                : locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) ? LocationManager.NETWORK_PROVIDER : null;
        if (provider == null) {
            // Android 12 and later require FLAG_IMMUTABLE or FLAG_MUTABLE on a PendingIntent. The
            // settings screen is launched through gpsLauncher so that its result reaches the
            // caller.
            PendingIntent settings = PendingIntent.getActivity(activity, 0,
                    new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
            gpsLauncher.launch(new IntentSenderRequest.Builder(settings).build());
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 a fresh fix is requested and delivered on the executor, with no
            // cancellation signal.
            locationManager.getCurrentLocation(provider, null, executor, location -> resolve(location, callback));
        } else {
            // Older versions take the cached fix, which may be null or stale. It is handed to the
            // executor so the Geocoder lookup still runs off the main thread.
            Location location = locationManager.getLastKnownLocation(provider);
            executor.execute(() -> resolve(location, callback));
        }
    }

    private boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    // Runs off the main thread: looks up the address, then answers on the main thread.
    private void resolve(Location location, Callback callback) {
        // No fix means no callback at all.
        if (location == null) return;
        double latitude = location.getLatitude(), longitude = location.getLongitude();
        String address = latitude + ", " + longitude;
        try {
            // getFromLocation blocks, which is why resolve runs on the executor. On an IOException
            // the coordinate text stays as the address.
            List<Address> addresses = new Geocoder(activity, Locale.getDefault()).getFromLocation(latitude, longitude, 1);
            if (addresses != null && !addresses.isEmpty() && addresses.get(0).getAddressLine(0) != null) {
                address = addresses.get(0).getAddressLine(0);
            }
        } catch (IOException e) {
            Log.w(TAG, "No address from Geocoder", e);
        }
        // An effectively final copy so the lambda can capture it.
        String found = address;
        mainHandler.post(() -> callback.onLocation(latitude, longitude, found));
    }
}
