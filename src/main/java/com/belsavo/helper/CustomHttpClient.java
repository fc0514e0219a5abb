/*
 * Sends a JSON body by POST with HttpURLConnection and reads the reply synchronously into a
 * string, so on Android it must run off the main thread.
 */
package com.belsavo.helper;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

public class CustomHttpClient {

    private static final String TAG = "CustomHttpClient";
    /**
     * Applied separately to connecting and to reading, so each phase can stall for up to 30 s.
     */
    private static final int TIMEOUT_MS = 30000;

    // Posts the JSON and returns the answer's body (also for an HTTP error status), or null when no
    // answer comes.
    public static String executeSimplePost(String url, String json) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            // Closing this stream completes the request body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the status. From 400 on, the reply
            // body is read from the error stream.
            InputStream in = connection.getResponseCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // An empty string, unlike null, means the server answered but gave no readable body.
            if (in == null) return "";
            try (InputStream body = in) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[8192];
                for (int n; (n = body.read(chunk)) != -1; ) bytes.write(chunk, 0, n);
                // Decoded as UTF-8 whatever charset the reply declares.
                return bytes.toString("UTF-8");
            }
        } catch (IOException e) {
            Log.e(TAG, "POST to " + url + " failed", e);
            return null;
        } finally {
            // Runs on success and failure alike.
            if (connection != null) connection.disconnect();
        }
    }
}
