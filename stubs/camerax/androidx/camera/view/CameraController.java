// Stand-in for CameraX (androidx.camera, a device library not served here): only the members the
// camera screen calls. The stand-in camera is always there and ready; taking a picture writes a
// plain 640x480 JPEG to the requested file and reports on the given executor.
package androidx.camera.view;

import android.graphics.Bitmap;
import android.graphics.Color;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.lifecycle.MutableLiveData;
import com.google.common.util.concurrent.ListenableFuture;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.Executor;

public abstract class CameraController {
    public static final int IMAGE_CAPTURE = 1;

    private CameraSelector cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA;
    private final MutableLiveData<CameraState> cameraState = new MutableLiveData<>(new CameraState());
    private final CameraInfo cameraInfo = () -> cameraState;
    boolean bound;
    PreviewView previewView;

    /**
     * Ignores the requested use cases; CameraX's controller enables only those named.
     */
    public void setEnabledUseCases(int useCases) {
    }

    public CameraSelector getCameraSelector() {
        return cameraSelector;
    }

    public void setCameraSelector(CameraSelector cameraSelector) {
        this.cameraSelector = cameraSelector;
    }

    public ListenableFuture<Void> getInitializationFuture() {
        return CallbackToFutureAdapter.getFuture(completer -> completer.set(null));
    }

    public boolean hasCamera(CameraSelector cameraSelector) {
        return true;
    }

    public CameraInfo getCameraInfo() {
        return bound ? cameraInfo : null;
    }

    /**
     * Unlike CameraX, which requires image capture enabled and captures a frame, this encodes a
     * generated image on the calling thread and only posts the callback to the executor.
     */
    public void takePicture(
            ImageCapture.OutputFileOptions outputFileOptions,
            Executor executor,
            ImageCapture.OnImageSavedCallback imageSavedCallback) {
        Bitmap bitmap = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.DKGRAY);
        try (OutputStream output = new FileOutputStream(outputFileOptions.getFile())) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output)) throw new IOException("Encode failed");
            executor.execute(() -> imageSavedCallback.onImageSaved(new ImageCapture.OutputFileResults()));
        } catch (IOException error) {
            executor.execute(() -> imageSavedCallback.onError(new ImageCaptureException(1, error.getMessage(), error)));
        } finally {
            bitmap.recycle();
        }
    }

    void showStream() {
        if (previewView != null) previewView.setStreaming(bound && previewView.isAttachedToWindow());
    }
}
