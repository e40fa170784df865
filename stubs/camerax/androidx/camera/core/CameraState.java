// Stand-in for CameraX (androidx.camera, a device library not served here): only the members the
// camera screen calls. The stand-in camera never fails, so its state carries no error.
package androidx.camera.core;

import androidx.annotation.Nullable;

public final class CameraState {
    @Nullable
    public StateError getError() {
        return null;
    }

    public static final class StateError {
    }
}
