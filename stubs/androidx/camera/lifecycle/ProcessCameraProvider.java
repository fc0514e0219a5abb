// Stand-in for CameraX (a device): binds the analysis to the chosen camera's frame files (system
// properties camera.back and camera.front) and stops the frames on unbindAll().
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    private final List<ImageAnalysis> bound = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return new ListenableFuture<ProcessCameraProvider>() {
            @Override public void addListener(Runnable listener, Executor executor) { executor.execute(listener); }
            @Override public boolean cancel(boolean mayInterrupt) { return false; }
            @Override public boolean isCancelled() { return false; }
            @Override public boolean isDone() { return true; }
            @Override public ProcessCameraProvider get() { return INSTANCE; }
            @Override public ProcessCameraProvider get(long timeout, TimeUnit unit) { return INSTANCE; }
        };
    }

    /**
     * Ignores the owner, so frames keep coming until unbindAll, unlike CameraX, which stops the
     * camera with the owner's lifecycle and returns the bound Camera.
     */
    public synchronized void bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        boolean front = selector.getLensFacing() == CameraSelector.LENS_FACING_FRONT;
        String files = System.getProperty(front ? "camera.front" : "camera.back");
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis && files != null && !files.isEmpty()) {
                ((ImageAnalysis) useCase).startFrames(files);
                bound.add((ImageAnalysis) useCase);
            }
        }
    }

    public synchronized void unbindAll() {
        for (ImageAnalysis analysis : bound) analysis.stopFrames();
        bound.clear();
    }
}
