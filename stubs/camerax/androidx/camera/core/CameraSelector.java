// Stand-in for CameraX (androidx.camera, a device library not served here): only the members the
// camera screen calls.
package androidx.camera.core;

public final class CameraSelector {
    public static final CameraSelector DEFAULT_BACK_CAMERA = new CameraSelector();
}
