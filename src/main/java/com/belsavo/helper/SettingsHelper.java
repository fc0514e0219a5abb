/*
 * Reads and writes one string in a private SharedPreferences file and falls back to a fixed
 * default URL until something is saved.
 */
package com.belsavo.helper;

import android.content.Context;
import android.content.SharedPreferences;

// Keeps the app's settings (the KYC API URL) in SharedPreferences.
public class SettingsHelper {

    private static final String PREFS_NAME = "settings";
    private static final String KEY_API_URL = "api_url";
    // The URL that the Settings dialog's "save default" saves.
    private static final String DEFAULT_API_URL = "http://api.example:4050/insert-aadhar-attendence-details/YOUR_API_TOKEN";

    private final SharedPreferences preferences;

    public SettingsHelper(Context context) {
        preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public String getApiUrl() {
        return preferences.getString(KEY_API_URL, DEFAULT_API_URL);
    }

    public void saveApiUrl(String url) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following getApiUrl already sees it.
        preferences.edit().putString(KEY_API_URL, url).apply();
    }
}
