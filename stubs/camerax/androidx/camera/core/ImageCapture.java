// Stand-in for CameraX (androidx.camera, a device library not served here): only the members the
// camera screen calls.
package androidx.camera.core;

import java.io.File;

public final class ImageCapture {
    public static final class OutputFileOptions {
        private final File file;

        OutputFileOptions(File file) {
            this.file = file;
        }

        public File getFile() {
            return file;
        }

        public static final class Builder {
            private final File file;

            public Builder(File file) {
                this.file = file;
            }

            public OutputFileOptions build() {
                return new OutputFileOptions(file);
            }
        }
    }

    /**
     * Unlike CameraX's results, which offer getSavedUri(), these carry nothing.
     */
    public static final class OutputFileResults {
    }

    public interface OnImageSavedCallback {
        void onImageSaved(OutputFileResults outputFileResults);

        void onError(ImageCaptureException exception);
    }
}
