// Stand-in for ML Kit face detection (not served): the detector's options.
package com.google.mlkit.vision.face;

public final class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_FAST = 1;
    public static final int CLASSIFICATION_MODE_ALL = 2;

    public static final class Builder {
        /**
         * Both setters ignore their values, so build carries no settings.
         */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
