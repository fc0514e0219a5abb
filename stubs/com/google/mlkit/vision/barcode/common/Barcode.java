// Stand-in for ML Kit barcode scanning (not served): one decoded barcode.
package com.google.mlkit.vision.barcode.common;

public final class Barcode {
    public static final int FORMAT_QR_CODE = 256;

    private final String displayValue;

    public Barcode(String displayValue) {
        this.displayValue = displayValue;
    }

    public String getDisplayValue() {
        return displayValue;
    }
}
