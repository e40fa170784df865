// Stand-in for CameraX (androidx.camera, a device library not served here): only the members the
// camera screen calls.
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    LiveData<CameraState> getCameraState();
}
