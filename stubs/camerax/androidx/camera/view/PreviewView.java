// Stand-in for CameraX (androidx.camera, a device library not served here): only the members the
// camera screen calls. A plain FrameLayout that streams while it is in a window and its controller
// is bound.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

public final class PreviewView extends FrameLayout {
    public enum ImplementationMode { COMPATIBLE }

    public enum ScaleType { FIT_CENTER }

    public enum StreamState { IDLE, STREAMING }

    private final MutableLiveData<StreamState> previewStreamState = new MutableLiveData<>(StreamState.IDLE);
    private ImplementationMode implementationMode;
    private ScaleType scaleType;
    private CameraController controller;

    public PreviewView(Context context) {
        super(context);
    }

    public ImplementationMode getImplementationMode() {
        return implementationMode;
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    public ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public CameraController getController() {
        return controller;
    }

    public void setController(CameraController controller) {
        if (this.controller != null) this.controller.previewView = null;
        this.controller = controller;
        if (controller != null) {
            controller.previewView = this;
            controller.showStream();
        } else {
            setStreaming(false);
        }
    }

    public LiveData<StreamState> getPreviewStreamState() {
        return previewStreamState;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // As on a device, the stream starts after the view is attached, not during its layout.
        post(() -> {
            if (controller != null) controller.showStream();
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        setStreaming(false);
    }

    void setStreaming(boolean streaming) {
        previewStreamState.setValue(streaming ? StreamState.STREAMING : StreamState.IDLE);
    }
}
