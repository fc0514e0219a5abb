// Stand-in for CameraX (a device): the preview use case; the stand-in camera draws no preview.
package androidx.camera.core;

public final class Preview extends UseCase {

    public interface SurfaceProvider {
    }

    /**
     * Ignored here; CameraX would stream preview frames to the provider.
     */
    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
    }

    public static final class Builder {
        public Preview build() {
            return new Preview();
        }
    }
}
