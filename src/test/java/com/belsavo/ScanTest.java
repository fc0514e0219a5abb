/*
 * Tests scanning through the back camera. A numeric Secure QR and an XML QR must fill the details
 * text and the photo. A QR without a usable photo must still move on to the live photo, and any
 * other text must be reported as an unknown format. decodeAadhaarQR must refuse numbers that are
 * not V2 Secure QRs.
 */
package com.belsavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.belsavo.aadhaarqr.QRCodeDecoder;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.awt.Color;
import java.util.Base64;

public class ScanTest extends KycTestBase {
    static final String ADDRESS = "12, 100 Feet Road, Near Temple, Indiranagar, Bengaluru Urban, Karnataka, 560038";

    // Starts the app with the QR in front of the back camera, and moves the device before the scan.
    private void scan(String qr) throws Exception {
        System.setProperty("camera.back", TestData.qrFrame(qr).getPath());
        startApp(12.9716, 77.5946, "MG Road", true);
        waitFor(() -> "Scan Aadhaar QR".contentEquals(actionButton().getText()), 5000);
        // Moved before the scan completes, so the scan-time location lies 0.01 degrees north of
        // the start.
        moveDevice(12.9816, 77.5946, "Indiranagar");
    }

    @Test
    public void numericSecureQrFillsDetailsAndPhotoThenLocation2() throws Exception {
        byte[] photo = TestData.jp2(TestData.face(Color.ORANGE, Color.WHITE, true));
        scan(TestData.secureQr(TestData.V2_FIELDS, photo));
        waitFor(() -> "Capture Live Photo".contentEquals(actionButton().getText()), 20000);
        // Expected lines: the unverified signature mark, the masked number, the name, the date of
        // birth, the MobileLast4 field, the gender and the joined address.
        assertEquals("Signature Verified : ✘\nxxxxxxxx1234\nRavi Kumar\nDOB : 01-01-1990\n9876\nGender : M\n" + ADDRESS,
                text(R.id.txtAadhaarInfo));
        // 0.01 degrees of latitude is about 1.11 km, matching the expected 1106 meters.
        assertTrue(text(R.id.txtLocation), text(R.id.txtLocation).endsWith("\nLocation2 : Indiranagar, 1106 Meters"));
        BitmapDrawable shown = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.imgPhotoaadhaar)).getDrawable();
        assertEquals(80, shown.getBitmap().getWidth());
    }

    @Test
    public void xmlQrFillsDetailsAndPhoto() throws Exception {
        String photo = Base64.getEncoder().encodeToString(TestData.jp2(TestData.face(Color.PINK, Color.GRAY, true)));
        // java.util.Base64's basic encoder uses the standard alphabet that Android's
        // Base64.DEFAULT decodes.
        scan("<QPDA u=\"xxxxxxxx5678\" n=\"Asha Rao\" g=\"F\" d=\"15-08-1992\" a=\"4, Lake View, Mysuru\" i=\"" + photo + "\"/>");
        waitFor(() -> "Capture Live Photo".contentEquals(actionButton().getText()), 20000);
        assertEquals("Signature Verified : ✘\nxxxxxxxx5678\nAsha Rao\nDOB : 15-08-1992\nGender : F\n4, Lake View, Mysuru",
                text(R.id.txtAadhaarInfo));
        assertEquals(96, MainActivity.aadhaarPhotoBitmap.getHeight());
    }

    @Test
    public void qrWithoutPhotoSaysSoAndGoesOnToTheLivePhoto() throws Exception {
        // An XML QR with no photo attribute, and a V2 QR whose photo is ten zero bytes.
        for (String qr : new String[]{"<QPDA u=\"xxxxxxxx5678\" n=\"Asha Rao\"/>", TestData.secureQr(TestData.V2_FIELDS, new byte[10])}) {
            scan(qr);
            waitFor(() -> "Capture Live Photo".contentEquals(actionButton().getText()), 20000);
            assertTrue(ShadowToast.showedToast("Photo not found"));
            assertNull(MainActivity.aadhaarPhotoBitmap);
        }
    }

    @Test
    public void otherQrIsUnknownFormat() throws Exception {
        scan("HELLO KYC");
        waitFor(() -> "Unknown QR Format".equals(ShadowToast.getTextOfLatestToast()), 20000);
        assertEquals("Scan Aadhaar QR", actionButton().getText().toString());
    }

    @Test
    public void decoderRefusesOtherNumbers() throws Exception {
        // Sixteen digits give bytes with no GZIP header, so gunzip fails.
        assertFalse(QRCodeDecoder.decodeAadhaarQR("1234567890123456").isSuccess());
        String[] v1 = TestData.V2_FIELDS.clone();
        v1[0] = "V1";
        // The same layout with version V1 fails the version check.
        assertFalse(QRCodeDecoder.decodeAadhaarQR(TestData.secureQr(v1, new byte[10])).isSuccess());
    }
}
