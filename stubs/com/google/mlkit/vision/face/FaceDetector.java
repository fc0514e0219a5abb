// Stand-in for ML Kit face detection (not served; a real detector would outgrow its callers): reports
// the faces put in front of it with putInFront, one a frame, the last one again when none is queued,
// and no face when none was ever given.
package com.google.mlkit.vision.face;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class FaceDetector {
    private static final Queue<Face> queued = new ConcurrentLinkedQueue<>();
    private static volatile Face last;

    public static void putInFront(Face... faces) {
        queued.addAll(Arrays.asList(faces));
    }

    /**
     * Ignores the image and returns an already finished task. The static queue is shared by every
     * detector, unlike ML Kit.
     */
    public Task<List<Face>> process(InputImage image) {
        Face next = queued.poll();
        if (next != null) last = next;
        return Tasks.forResult(last == null ? Collections.emptyList() : List.of(last));
    }

    public void close() {
        // holds no native resources here
    }
}
