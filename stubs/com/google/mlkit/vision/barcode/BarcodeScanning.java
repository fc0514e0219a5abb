// Stand-in for ML Kit barcode scanning (not served): hands out the ZXing-backed scanner.
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {

    /**
     * The options are ignored.
     */
    public static BarcodeScanner getClient(BarcodeScannerOptions options) {
        return new BarcodeScanner();
    }
}
