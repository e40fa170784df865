/*
 * Takes one photo through a CameraX controller into a new JPEG file in the app cache directory and
 * hands the file to onPhotoSaved. The file is created on the IO dispatcher, then takePicture
 * reports its result later on the given executor. Every failure path deletes the file; all except
 * cancellation also set errorState before calling onCaptureFailed.
 */
package com.teldavia.courier.ui.screens

import android.content.Context
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.LifecycleCameraController
import androidx.compose.runtime.MutableState
import com.teldavia.courier.R
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import java.util.concurrent.Executor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun capturePhoto(
    controller: LifecycleCameraController,
    executor: Executor,
    onCaptureFailed: () -> Unit,
    context: Context,
    onPhotoSaved: (File) -> Unit,
    errorState: MutableState<Int?>,
) {
    // Declared outside the try so the catch blocks can delete a file that was already created when
    // a later step fails.
    var capturedPhoto: File? = null
    try {
        val photo = withContext(Dispatchers.IO) {
            File(context.cacheDir, "inspection-camera").takeIf { directory ->
                directory.isDirectory || directory.mkdirs()
            }?.let { directory ->
                File.createTempFile("capture-", ".jpg", directory)
            } ?: throw IOException("Storage unavailable")
        }
        capturedPhoto = photo
        val output = ImageCapture.OutputFileOptions.Builder(photo).build()
        controller.takePicture(
            output,
            executor,
            object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    onPhotoSaved(photo)
                }

                override fun onError(exception: ImageCaptureException) {
                    // This callback runs after the function has returned, so it must clean up
                    // itself rather than relying on the catch blocks.
                    photo.delete()
                    errorState.value = R.string.camera_capture_error
                    onCaptureFailed()
                }
            },
        )
    } catch (exception: CancellationException) {
        capturedPhoto?.delete()
        onCaptureFailed()
        // Rethrown so the coroutine still ends as cancelled, and no error message is set for this
        // case.
        throw exception
    } catch (exception: Exception) {
        capturedPhoto?.delete()
        errorState.value = R.string.camera_capture_error
        onCaptureFailed()
    }
}
