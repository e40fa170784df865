// Stand-in for CameraX (androidx.camera, a device library not served here): only the members the
// camera screen calls. Binding starts the attached preview's stream; unbinding stops it.
package androidx.camera.view;

import android.content.Context;
import androidx.lifecycle.LifecycleOwner;

public final class LifecycleCameraController extends CameraController {
    public LifecycleCameraController(Context context) {
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner) {
        bound = true;
        showStream();
    }

    public void unbind() {
        bound = false;
        showStream();
    }
}
