// Stand-in for ML Kit barcode scanning (not served): the scanner's options; it reads QR codes.
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {

    public static final class Builder {
        /**
         * Ignored here: the scanner reads only QR codes.
         */
        public Builder setBarcodeFormats(int format, int... moreFormats) {
            return this;
        }

        public BarcodeScannerOptions build() {
            return new BarcodeScannerOptions();
        }
    }
}
