/*
 * Runs the full scan, blink, capture and match flow with a chosen Aadhaar photo and live face. It
 * then checks the verdict text, the retry button and Location4.
 */
package com.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class MatchTest extends KycTestBase {
    private String matchAgainst(BufferedImage aadhaarPhoto, BufferedImage liveFace) throws Exception {
        matchFaces(aadhaarPhoto, liveFace);
        // matchFaces returns the device to the start before submitting, hence 0 meters.
        assertTrue(text(R.id.txtLocation), text(R.id.txtLocation).endsWith("\nLocation4 : MG Road, 0 Meters"));
        return text(R.id.txtMatchScore);
    }

    @Test
    public void sameFaceMatches() throws Exception {
        BufferedImage face = TestData.face(Color.ORANGE, Color.WHITE, true);
        String score = matchAgainst(face, face);
        assertTrue(score, score.matches("Match Score: \\d+ % Same person"));
        assertEquals(View.GONE, activity.findViewById(R.id.btnRetry).getVisibility());
    }

    @Test
    public void differentFaceDoesNotMatchAndRetryNeedsANewBlink() throws Exception {
        String score = matchAgainst(TestData.face(Color.ORANGE, Color.WHITE, true), TestData.face(Color.GREEN, Color.BLUE, false));
        // The pattern allows a negative score.
        assertTrue(score, score.matches("Match Score: -?\\d+ % Different person"));
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals("Capture Live Photo", actionButton().getText().toString());
        // Retry clears the earlier blink, so capture is refused again.
        actionButton().performClick();
        assertEquals("Please blink first!", ShadowToast.getTextOfLatestToast());
    }
}
