// Stand-in for ML Kit barcode scanning (not served): decodes the QR code in the frame's luminance
// (its Y plane) with ZXing.
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class BarcodeScanner {

    /**
     * Finds at most one QR code and ignores the input's rotation, unlike ML Kit, which returns
     * every barcode of the chosen formats.
     */
    public Task<List<Barcode>> process(InputImage image) {
        Image frame = image.getMediaImage();
        Image.Plane luminance = frame.getPlanes()[0];
        ByteBuffer buffer = luminance.getBuffer();
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, luminance.getRowStride(),
                frame.getHeight(), 0, 0, frame.getWidth(), frame.getHeight(), false);
        try {
            String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                    Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
            return Tasks.forResult(List.of(new Barcode(text)));
        } catch (ReaderException e) {
            return Tasks.forResult(Collections.emptyList()); // no QR code in this frame
        }
    }

    public void close() {
        // holds no native resources here
    }
}
