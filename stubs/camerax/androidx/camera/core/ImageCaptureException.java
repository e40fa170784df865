// Stand-in for CameraX (androidx.camera, a device library not served here): only the members the
// camera screen calls.
package androidx.camera.core;

public class ImageCaptureException extends Exception {
    public ImageCaptureException(int imageCaptureError, String message, Throwable cause) {
        super(message, cause);
    }
}
