/*
 * Shows a full-screen camera for one photo angle: it asks for camera permission, binds the back
 * camera to the screen's lifecycle through a LifecycleCameraController, and draws a framing
 * overlay over the live preview. Permission state decides which body and bottom bar appear, and a
 * DisposableEffect keyed on the controller, lifecycle owner and permission binds the camera and
 * unbinds it again on dispose. A retry bumps an attempt counter, which rebuilds the controller and
 * preview view and so reruns that effect. A capture runs in this order: shutter tap,
 * onCaptureStarted, temp file creation on the IO dispatcher, takePicture, then onPhotoSaved or
 * onCaptureFailed. The parent answers through `busy` and `completedCount`.
 */
package com.teldavia.courier.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.CameraState
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.view.CameraController
import androidx.camera.view.LifecycleCameraController
import androidx.camera.view.PreviewView
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.teldavia.courier.R
import com.teldavia.courier.model.PhotoAngle
import java.io.File
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The parent owns `busy` and `completedCount`. Each capture first calls onCaptureStarted and then
 * either onPhotoSaved with the written JPEG or onCaptureFailed. Back and close are ignored while
 * `busy` is true.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CameraScreen(
    angle: PhotoAngle,
    busy: Boolean,
    completedCount: Int,
    sequential: Boolean,
    onClose: () -> Unit,
    onCaptureStarted: () -> Unit,
    onCaptureFailed: () -> Unit,
    onPhotoSaved: (File) -> Unit,
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // The main-thread executor runs both the initialization listener and the takePicture callback,
    // so their Compose state writes happen on the main thread.
    val executor = remember(context) { ContextCompat.getMainExecutor(context) }
    // Plain remember, not saveable: the value is re-read on every resume, so it never goes stale
    // after the user changes permissions elsewhere.
    var hasPermission by remember { mutableStateOf(context.hasCameraPermission()) }
    // Saveable so the denial hint and settings button survive a configuration change once a
    // request has been answered.
    var permissionRequested by rememberSaveable { mutableStateOf(false) }
    // Only used as a remember key: each increment yields a fresh controller and preview view.
    var cameraAttempt by remember { mutableIntStateOf(0) }
    // String resource id of the error shown above the shutter, or null when there is none.
    var cameraError by remember { mutableStateOf<Int?>(null) }
    // Mirrors the preview stream state; the shutter stays disabled until the preview is actually
    // streaming.
    var previewStreaming by remember { mutableStateOf(false) }
    var captureInFlight by remember { mutableStateOf(false) }
    val haptics = LocalHapticFeedback.current
    // Baseline for detecting progress, so haptics fire only on an increase, not on first
    // composition.
    var previousCompletedCount by remember { mutableIntStateOf(completedCount) }
    // `captureInFlight` closes the gap between a tap and the parent raising `busy`. It is cleared
    // when `busy` becomes false, and where a capture fails, since `busy` can rise and fall again
    // between two frames.
    LaunchedEffect(busy) { if (!busy) captureInFlight = false }
    LaunchedEffect(completedCount) {
        // For example, going from 1 to 2 vibrates, while a drop from 3 to 0 only moves the
        // baseline.
        if (completedCount > previousCompletedCount) {
            haptics.performHapticFeedback(HapticFeedbackType.Confirm)
        }
        previousCompletedCount = completedCount
    }

    // Records that a request was answered so the denied branch can offer the settings route; a
    // grant flips `hasPermission`, which rekeys the camera effect.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        permissionRequested = true
    }

    // Picks up permission granted in system settings when the user returns to the screen.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        hasPermission = context.hasCameraPermission()
    }

    // While a save is in progress, back presses are swallowed rather than passed on.
    BackHandler {
        if (!busy) onClose()
    }

    // A new attempt value recreates the controller, which rebinds the camera.
    val controller = remember(context, cameraAttempt) {
        LifecycleCameraController(context).apply {
            // Image capture is the only use case enabled here. Whether the back camera exists is
            // checked only after initialization.
            setEnabledUseCases(CameraController.IMAGE_CAPTURE)
            cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA
        }
    }
    val previewView = remember(context, controller) {
        PreviewView(context).apply {
            // COMPATIBLE uses a TextureView-based preview, and FIT_CENTER scales the whole frame
            // into the view without cropping it.
            implementationMode = PreviewView.ImplementationMode.COMPATIBLE
            scaleType = PreviewView.ScaleType.FIT_CENTER
            setController(controller)
        }
    }

    // Keyed on `hasPermission` so granting permission binds the camera without leaving the screen.
    // Each run attaches the view again (the last run's dispose detached it) and starts with the
    // shutter disabled and no error.
    DisposableEffect(controller, lifecycleOwner, hasPermission) {
        previewView.controller = controller
        // Per-run flag captured by the listener, because initialization can finish after this run
        // has already been disposed.
        var previewDisposed = false
        var cameraStateLiveData: LiveData<CameraState>? = null
        previewStreaming = false
        cameraError = null

        // Any state other than STREAMING, including IDLE after an unbind, disables the shutter.
        val previewStreamObserver = Observer<PreviewView.StreamState> { streamState ->
            previewStreaming = streamState == PreviewView.StreamState.STREAMING
        }
        // Only errors are acted on: a later healthy state leaves the message until a retry, a new
        // effect run or a shutter tap clears it.
        val cameraStateObserver = Observer<CameraState> { state ->
            if (state.error != null) {
                previewStreaming = false
                cameraError = R.string.camera_unavailable
            }
        }
        // Registered even without permission, which keeps `previewStreaming` false and the shutter
        // disabled.
        previewView.previewStreamState.observe(lifecycleOwner, previewStreamObserver)

        if (hasPermission) {
            controller.initializationFuture.addListener({
                // Skips binding once this run's dispose has unbound the controller, e.g. after a
                // fast retry or permission change.
                if (previewDisposed) return@addListener
                try {
                    // The future is already complete here; get() rethrows an initialization
                    // failure so the catch below reports it.
                    controller.initializationFuture.get()
                    if (!controller.hasCamera(CameraSelector.DEFAULT_BACK_CAMERA)) {
                        cameraError = R.string.camera_unavailable
                        return@addListener
                    }
                    controller.bindToLifecycle(lifecycleOwner)
                    // cameraInfo can be null, in which case no state observer is attached. The
                    // LiveData is kept so dispose can remove exactly that observer.
                    cameraStateLiveData = controller.cameraInfo?.cameraState?.also {
                        it.observe(lifecycleOwner, cameraStateObserver)
                    }
                } catch (_: Exception) {
                    cameraError = R.string.camera_unavailable
                }
            }, executor)
        }

        onDispose {
            // Set first so a pending initialization listener returns without binding.
            previewDisposed = true
            // Releases the camera before the observers are removed and the view is detached.
            controller.unbind()
            previewView.previewStreamState.removeObserver(previewStreamObserver)
            cameraStateLiveData?.removeObserver(cameraStateObserver)
            previewView.controller = null
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(
                        Modifier.semantics {
                            // A polite live region lets accessibility services announce the new
                            // angle label when the screen moves to the next angle.
                            liveRegion = LiveRegionMode.Polite
                        }.testTag("camera-angle-${angle.name}")
                    ) {
                        Text(stringResource(angle.labelRes))
                        // Progress uses the completed count and the total number of angles. The
                        // guideRes mapping below covers four angles, so for example 2 and 4.
                        Text(
                            stringResource(R.string.bag_check_progress, completedCount, PhotoAngle.entries.size),
                            style = MaterialTheme.typography.labelLarge,
                        )
                    }
                },
                navigationIcon = {
                    IconButton(
                        onClick = onClose,
                        enabled = !busy,
                    ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.close))
                    }
                },
            )
        },
        bottomBar = {
            if (hasPermission) {
                Surface(tonalElevation = 3.dp) {
                    Column(
                        Modifier
                            .navigationBarsPadding()
                            .padding(horizontal = 16.dp, vertical = 8.dp)
                    ) {
                        // The error text comes with a retry that rebuilds the controller. Retry is
                        // disabled while a save is running.
                        cameraError?.let { error ->
                            Text(stringResource(error), color = MaterialTheme.colorScheme.error)
                            TextButton(
                                onClick = { cameraAttempt += 1 },
                                enabled = !busy,
                                colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                            ) { Text(stringResource(R.string.retry)) }
                        }
                        // All three must hold: a live preview, an idle parent and no pending tap.
                        val readyToCapture = previewStreaming &&
                            !busy &&
                            !captureInFlight
                        // The early return stops a second tap that lands before recomposition has
                        // disabled the button. onCaptureStarted runs first so the parent can raise
                        // `busy`.
                        Button(
                            onClick = {
                                if (captureInFlight) return@Button
                                captureInFlight = true
                                onCaptureStarted()
                                cameraError = null
                                scope.launch {
                                    val photoFile = try {
                                        withContext(Dispatchers.IO) {
                                            // createTempFile gives each capture a unique name
                                            // under the cache subdirectory; mkdirs creates that
                                            // directory on first use. It runs on IO because both
                                            // calls touch the file system.
                                            File.createTempFile("capture-", ".jpg", File(context.cacheDir, "inspection-camera").apply { mkdirs() })
                                        }
                                    } catch (_: IOException) {
                                        // Creating the file failed: undo the in-flight flag and
                                        // report failure without calling takePicture.
                                        captureInFlight = false
                                        onCaptureFailed()
                                        cameraError = R.string.camera_unavailable
                                        return@launch
                                    }
                                    // OutputFileOptions makes CameraX write the JPEG straight to
                                    // the temp file. The callback runs on the main executor.
                                    controller.takePicture(
                                        ImageCapture.OutputFileOptions.Builder(photoFile).build(),
                                        executor,
                                        object : ImageCapture.OnImageSavedCallback {
                                            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                                // Responsibility for the file passes to the parent.
                                                // `captureInFlight` stays set until `busy` drops.
                                                onPhotoSaved(photoFile)
                                            }

                                            override fun onError(exception: ImageCaptureException) {
                                                // Deletes the temp file before reporting, so a
                                                // failed capture leaves no file behind.
                                                photoFile.delete()
                                                captureInFlight = false
                                                onCaptureFailed()
                                                cameraError = R.string.camera_unavailable
                                            }
                                        },
                                    )
                                }
                            },
                            modifier = Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .testTag("camera-shutter"),
                            enabled = readyToCapture,
                        ) { Text(stringResource(if (busy) R.string.saving_photo else R.string.take_photo)) }
                        // The hint depends on the mode: sequential capture advances on its own,
                        // otherwise the note about retaking is shown.
                        Text(
                            text = stringResource(
                                if (sequential) R.string.camera_auto_next else R.string.camera_retake_note,
                            ),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(top = 6.dp),
                        )
                    }
                }
            }
        },
    ) { padding ->
        if (hasPermission) {
            Column(Modifier.fillMaxSize().padding(padding)) {
                Text(
                    text = stringResource(angle.guideRes),
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 8.dp),
                )
                // Camera surface at 4:3 in landscape or 3:4 in portrait, fitted into the available space.
                BoxWithConstraints(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .background(Color.Black),
                    contentAlignment = Alignment.Center,
                ) {
                    // The surface takes the orientation of the space it is given. For example,
                    // 400×600 dp is portrait and gives 3:4, while 800×360 dp is landscape and
                    // gives 4:3.
                    val framingRatio = if (maxWidth > maxHeight) 4f / 3f else 3f / 4f
                    // The width is capped so the height fits. Portrait 400×600 gives min(400, 450)
                    // = 400; landscape 800×360 gives min(800, 480) = 480.
                    val surfaceWidth = minOf(maxWidth, maxHeight * framingRatio)
                    // Continuing those examples, 400 / 0.75 ≈ 533 dp and 480 / (4/3) = 360 dp, so
                    // the surface never exceeds the box.
                    val surfaceHeight = surfaceWidth / framingRatio
                    Box(
                        modifier = Modifier.size(width = surfaceWidth, height = surfaceHeight),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // The factory hands over the remembered view, so recomposition keeps the
                        // same view and its controller binding; a retry's new view replaces it.
                        key(previewView) { AndroidView(factory = { previewView }, modifier = Modifier.fillMaxSize()) }
                        // Drawn in the same box as the preview, so the guide's coordinates match
                        // the camera surface.
                        BagFramingGuide(angle = angle, modifier = Modifier.fillMaxSize())
                    }
                }
            }
        } else {
            // Shown until permission is granted. It scrolls so the explanation and buttons stay
            // reachable on short screens.
            Column(
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .padding(24.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Text(stringResource(R.string.camera_permission_title), style = MaterialTheme.typography.titleLarge)
                Spacer(Modifier.height(12.dp))
                Text(stringResource(R.string.camera_permission_explanation))
                Spacer(Modifier.height(24.dp))
                Button(
                    onClick = { permissionLauncher.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp),
                ) { Text(stringResource(R.string.allow_camera)) }
                // After a denial the system may no longer show the prompt. App settings then stay
                // as the route, and the ON_RESUME check picks up a grant there.
                if (permissionRequested) {
                    Text(
                        text = stringResource(R.string.camera_permission_denied),
                        modifier = Modifier.padding(top = 16.dp),
                    )
                    // Opens this app's details page in system settings, identified by a package
                    // URI built from the context.
                    TextButton(
                        onClick = {
                            context.startActivity(
                                Intent(
                                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                    Uri.fromParts("package", context.packageName, null),
                                )
                            )
                        },
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                    ) { Text(stringResource(R.string.open_settings)) }
                }
            }
        }
    }
}

/**
 * True only when the CAMERA permission is currently granted to this context.
 */
private fun Context.hasCameraPermission(): Boolean =
    ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

/**
 * Dims everything outside a centered rounded frame whose width-to-height ratio depends on the
 * angle.
 */
@Composable
private fun BagFramingGuide(angle: PhotoAngle, modifier: Modifier = Modifier) {
    val guideColor = MaterialTheme.colorScheme.primary
    Canvas(modifier.testTag("bag-framing-guide")) {
        // Width-to-height ratio: wider than tall for Screen, square for Inside, taller than wide
        // for the remaining angles.
        val ratio = when (angle) {
            PhotoAngle.Screen -> 1.2f
            PhotoAngle.Inside -> 1.0f
            else -> 0.78f
        }
        // Limited to 82% of the width or 78% of the height. On a 400×533 px canvas with Screen
        // (1.2), min(328, 498.9) = 328; with ratio 0.78, min(328, 324.3) = 324.3.
        val frameWidth = minOf(size.width * 0.82f, size.height * 0.78f * ratio)
        // Screen gives 328 / 1.2 ≈ 273 px; the 0.78 case gives 324.3 / 0.78 ≈ 415.7 px, which is
        // 78% of the height.
        val frameHeight = frameWidth / ratio
        // Centers the frame, e.g. (400 − 328) / 2 = 36 px from the left.
        val left = (size.width - frameWidth) / 2f
        val top = (size.height - frameHeight) / 2f
        val overlay = Path().apply {
            // With even-odd filling, the inner rounded rectangle cancels the full rectangle, so
            // only the area outside the frame is filled.
            fillType = PathFillType.EvenOdd
            addRect(Rect(Offset.Zero, size))
            addRoundRect(
                RoundRect(
                    Rect(left, top, left + frameWidth, top + frameHeight),
                    CornerRadius(16.dp.toPx()),
                )
            )
        }
        // Semi-transparent black keeps the camera preview visible outside the frame while setting
        // the frame apart.
        drawPath(path = overlay, color = Color.Black.copy(alpha = 0.48f))
        // Dark outline beneath the primary-colored guide stroke.
        drawRoundRect(
            color = Color.Black.copy(alpha = 0.80f),
            topLeft = Offset(left, top),
            size = Size(frameWidth, frameHeight),
            cornerRadius = CornerRadius(16.dp.toPx()),
            style = Stroke(width = 5.dp.toPx()),
        )
        // Drawn last, a thinner stroke on top of the wider dark one, so the dark outline shows on
        // both sides of the colored line.
        drawRoundRect(
            color = guideColor,
            topLeft = Offset(left, top),
            size = Size(frameWidth, frameHeight),
            cornerRadius = CornerRadius(16.dp.toPx()),
            style = Stroke(width = 2.dp.toPx()),
        )
    }
}

/**
 * The when has no else branch, so every angle must map to a guide string.
 */
val PhotoAngle.guideRes: Int
    get() = when (this) {
        PhotoAngle.Screen -> R.string.guide_screen
        PhotoAngle.Inside -> R.string.guide_inside
        PhotoAngle.Front -> R.string.guide_front
        PhotoAngle.Back -> R.string.guide_back
    }
