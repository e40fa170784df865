/*
 * Tears down a camera preview when its Compose effect is disposed: it sets the shared disposed
 * flag, detaches the preview-stream and camera-state observers, then unbinds the controller from
 * its lifecycle.
 */
package com.teldavia.courier.ui.screens

import androidx.camera.core.CameraState
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import kotlin.jvm.internal.Ref

private class CameraDisposableResult(
    private val disposed: Ref.BooleanRef,
    private val preview: PreviewView,
    private val streamObserver: Observer<PreviewView.StreamState>,
    private val cameraState: Ref.ObjectRef<LiveData<CameraState>?>,
    private val cameraObserver: Observer<CameraState>,
    private val controller: LifecycleCameraController,
) : DisposableEffectResult {
    override fun dispose() {
        disposed.element = true
        preview.previewStreamState.removeObserver(streamObserver)
        // The camera-state reference may still be null, in which case there is no observer to
        // remove.
        cameraState.element?.removeObserver(cameraObserver)
        controller.unbind()
    }
}
