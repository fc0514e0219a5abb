// Stand-in for ML Kit face detection (not served): a face that a test or run puts in front of the
// camera, with its box and eye-open probabilities.
package com.google.mlkit.vision.face;

import android.graphics.Rect;

public final class Face {
    private final Rect boundingBox;
    private final Float leftEyeOpenProbability;
    private final Float rightEyeOpenProbability;

    /**
     * Public here so runs can make faces; in ML Kit only the detector creates them.
     */
    public Face(Rect boundingBox, Float leftEyeOpenProbability, Float rightEyeOpenProbability) {
        this.boundingBox = boundingBox;
        this.leftEyeOpenProbability = leftEyeOpenProbability;
        this.rightEyeOpenProbability = rightEyeOpenProbability;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public Float getLeftEyeOpenProbability() {
        return leftEyeOpenProbability;
    }

    public Float getRightEyeOpenProbability() {
        return rightEyeOpenProbability;
    }
}
