// Stand-in for CameraX (a device): hands the frames read from image files to the analyzer on its
// executor, the next one once the last is closed, until the camera is unbound. Each file is read once.
package androidx.camera.core;

import android.media.Image;
import android.util.Size;

import java.io.File;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public final class ImageAnalysis extends UseCase {
    public static final int STRATEGY_KEEP_ONLY_LATEST = 0;

    public interface Analyzer {
        void analyze(ImageProxy image);
    }

    private Executor executor;
    private Analyzer analyzer;
    private volatile boolean bound;

    public void setAnalyzer(Executor executor, Analyzer analyzer) {
        this.executor = executor;
        this.analyzer = analyzer;
    }

    /** Starts the frames: the comma-separated image files, repeated in turn. */
    public void startFrames(String files) {
        bound = true;
        String[] names = files.split(",");
        Thread camera = new Thread(() -> {
            try {
                Image[] frames = new Image[names.length];
                for (int i = 0; i < names.length; i++) frames[i] = ImageProxy.read(new File(names[i].trim()));
                for (int i = 0; bound; i++) {
                    Semaphore closed = new Semaphore(0);
                    ImageProxy frame = new ImageProxy(frames[i % frames.length], closed::release);
                    executor.execute(() -> analyzer.analyze(frame));
                    while (bound && !closed.tryAcquire(50, TimeUnit.MILLISECONDS)) {
                        // wait for the analyzer to close the frame
                    }
                }
            } catch (Exception e) {
                // The executor was shut down or a frame file can't be read: the camera stops.
                e.printStackTrace();
            }
        }, "camera");
        camera.setDaemon(true);
        camera.start();
    }

    public void stopFrames() {
        bound = false;
    }

    public static final class Builder {
        /**
         * The size is ignored here, unlike CameraX, which picks a resolution near it; frames keep
         * their image file's size.
         */
        public Builder setTargetResolution(Size size) {
            return this;
        }

        /**
         * Ignored: the next frame is made only once the last one is closed, so no frame is ever
         * dropped.
         */
        public Builder setBackpressureStrategy(int strategy) {
            return this;
        }

        public ImageAnalysis build() {
            return new ImageAnalysis();
        }
    }
}
