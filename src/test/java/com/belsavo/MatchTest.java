package com.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;

import com.belsavo.facematch.FaceEmbedding;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.awt.image.BufferedImage;

public class MatchTest extends KycTestBase {
    private String matchAgainst(BufferedImage aadhaarPhoto, BufferedImage liveFace) throws Exception {
        matchFaces(aadhaarPhoto, liveFace);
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
        assertTrue(score, score.matches("Match Score: -?\\d+ % Different person"));
        activity.findViewById(R.id.btnRetry).performClick();
        assertEquals("Capture Live Photo", actionButton().getText().toString());
        actionButton().performClick();
        assertEquals("Please blink first!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void embeddingsOfTheSameFaceAreCloserThanOfAnother() throws Exception {
        FaceEmbedding embedding = new FaceEmbedding(RuntimeEnvironment.getApplication());
        float[] face = embedding.getFaceEmbedding(bitmap(TestData.face(Color.ORANGE, Color.WHITE, true), 80, 96));
        float[] larger = embedding.getFaceEmbedding(bitmap(TestData.face(Color.ORANGE, Color.WHITE, true), 160, 192));
        float[] other = embedding.getFaceEmbedding(bitmap(TestData.face(Color.GREEN, Color.BLUE, false), 80, 96));
        assertTrue(FaceEmbedding.cosineSimilarity(face, larger) > 0.9f);
        assertTrue(FaceEmbedding.cosineSimilarity(face, other) < 0.65f);
    }

    private static Bitmap bitmap(BufferedImage picture, int width, int height) {
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        scaled.getGraphics().drawImage(picture, 0, 0, width, height, null);
        return Bitmap.createBitmap(scaled.getRGB(0, 0, width, height, null, 0, width), width, height, Bitmap.Config.ARGB_8888);
    }
}
