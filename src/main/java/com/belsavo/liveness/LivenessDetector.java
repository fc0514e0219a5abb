package com.belsavo.liveness;

import com.google.mlkit.vision.face.Face;

public class LivenessDetector {

    /**
     * Static, so blink progress is shared process-wide; reset on success, so each blink counts once,
     * and by reset() when a check session starts.
     */
    private static boolean started=false;
    private static boolean closed=false;

    public interface Callback { void onSuccess(); }

    public static void reset(){
        started = false;
        closed = false;
    }

    // Reports success after a blink: eyes open, then closed, then open again.
    public static void check(Face face, Callback cb){
        float left = face.getLeftEyeOpenProbability();
        float right = face.getRightEyeOpenProbability();

        boolean openEyes = left > 0.7 && right > 0.7;
        boolean closedEyes = left < 0.4 && right < 0.4;

        if(openEyes && !started) started = true;
        // Closed eyes count only after an open frame, so a sequence that starts with closed eyes
        // never succeeds.
        if(started && closedEyes) closed = true;

        if(started && closed && openEyes){
            reset();
            cb.onSuccess();
        }
    }
}
