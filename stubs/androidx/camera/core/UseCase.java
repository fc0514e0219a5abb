// Stand-in for CameraX (a device): what a camera is bound to.
package androidx.camera.core;

public abstract class UseCase {
}
