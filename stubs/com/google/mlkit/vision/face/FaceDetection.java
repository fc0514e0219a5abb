// Stand-in for ML Kit face detection (not served): hands out the stand-in detector.
package com.google.mlkit.vision.face;

public final class FaceDetection {

    /**
     * Ignores options, which ML Kit applies.
     */
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
