/*
 * Checks the submit step end to end against a KycApiServer started inside the test. After
 * matchFaces from the base class, it submits three times through the API URL kept in the settings:
 * first to a port with no listener, then with a wrong token, then with the right one. It reads the
 * dialog each submit opens. It then checks that the app went back to scanning with the location
 * kept and that the birth date never reached the log. Last, it checks that the server's records
 * file holds exactly one record with the expected parts.
 */
package com.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.belsavo.helper.SettingsHelper;
import com.belsavo.kycapi.KycApiServer;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.awt.Color;
import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

public class SubmitTest extends KycTestBase {
    /**
     * This must equal the path KycApiServer serves, and the token follows it.
     */
    private static final String PATH = "/insert-aadhar-attendence-details/";

    /**
     * Saves the URL for the next submit, clicks the action button and waits up to 20 s for a
     * dialog that has a title view. Comparing with the dialog that was latest before the click
     * keeps an earlier submit's dialog from ending the wait.
     */
    private Dialog submitTo(String url) throws Exception {
        new SettingsHelper(activity).saveApiUrl(url);
        Dialog before = ShadowDialog.getLatestDialog();
        actionButton().performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.txt_title) != null, 20000);
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void submitAnswersNoServerThenWrongTokenThenStoresTheRecordAndStartsOver() throws Exception {
        File records = File.createTempFile("kyc", ".jsonl");
        KycApiServer server = new KycApiServer(0, "T0KEN", records);
        try {
            // These are two identical faces, which the stored record later shows as matched.
            matchFaces(TestData.face(Color.ORANGE, Color.WHITE, true), TestData.face(Color.ORANGE, Color.WHITE, true));
            int closedPort;
            // Binding port 0 takes a free port, and closing the socket at once leaves that port
            // with no listener, so the first submit cannot connect.
            try (ServerSocket socket = new ServerSocket(0)) {
                closedPort = socket.getLocalPort();
            }
            Dialog failed = submitTo("http://127.0.0.1:" + closedPort + PATH + "T0KEN");
            assertEquals("No response from server", text(failed, R.id.txt_response));
            // After a failed submit the button still offers to submit, so the same data can be
            // sent again.
            assertEquals("Submit KYC Data", actionButton().getText().toString());

            Dialog error = submitTo("http://127.0.0.1:" + server.getPort() + PATH + "WRONG");
            assertEquals("Error", text(error, R.id.txt_title));
            assertEquals("Invalid API token", text(error, R.id.txt_response));

            Dialog success = submitTo("http://127.0.0.1:" + server.getPort() + PATH + "T0KEN");
            assertEquals("Success", text(success, R.id.txt_title));
            // The record number is 1 because neither failed submit stored anything.
            assertEquals("KYC of Ravi Kumar saved as record 1", text(success, R.id.txt_response));
            ImageView gif = success.findViewById(R.id.img_status);
            // After success the status image becomes an animated GIF and the button returns to
            // scanning; each wait allows up to 10 s.
            waitFor(() -> gif.getDrawable() instanceof GifDrawable, 10000);
            waitFor(() -> "Scan Aadhaar QR".contentEquals(actionButton().getText()), 10000);
            assertTrue(text(R.id.txtLocation).contains("Location1 : MG Road"));
            // The birth date from TestData.V2_FIELDS must appear in no log message.
            assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.msg.contains("01-01-1990")));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
        // The file holds one line per stored record, so one line means only the right-token submit
        // was stored.
        List<String> stored = Files.readAllLines(records.toPath());
        assertEquals(1, stored.size());
        JSONObject record = new JSONObject(stored.get(0));
        assertEquals("0 Meters", record.getJSONObject("matching").getString("diffwithstart"));
        assertEquals("matched", record.getJSONObject("matching").getString("matchstatus"));
        // The digits 1234 match the start of the third entry of TestData.V2_FIELDS, and the rest
        // of the number reads as x.
        assertEquals("xxxxxxxx1234", record.getJSONObject("aadhaarinfo").getString("aadhaarno"));
        assertFalse(record.getJSONObject("aadhaarinfo").getString("imagebase64").isEmpty());
        assertFalse(record.getJSONObject("liveface").getString("imagebase64").isEmpty());
        assertEquals("MG Road", record.getJSONObject("starting").getString("startlocation"));
    }
}
