/*
 * Shows one account's courier work area. Unless a model is passed in, a gate may take over and end
 * the screen early. Otherwise it gets per-account work and chat view models, collects their state,
 * and uses lifecycle-bound effects to refresh, poll and switch tabs. Camera, photo review and
 * inspection screens each replace everything else, checked in that order. Only when none is open
 * does the tabbed workspace appear, sharing the saveable tab state and the collected State objects
 * with its status dock and tab content.
 */
package com.teldavia.courier.ui.screens

import android.app.Application
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.teldavia.courier.R
import com.teldavia.courier.business.distanceKm
import com.teldavia.courier.chat.ChatStore
import com.teldavia.courier.chat.ChatViewModel
import com.teldavia.courier.model.CourierAction
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.ThemeMode
import com.teldavia.courier.push.NativePush
import com.teldavia.courier.ui.CourierWorkViewModel

@Composable
fun CourierWorkScreen(
    accountId: String,
    appearance: CourierUiState,
    onTheme: (ThemeMode) -> Unit,
    onAccount: () -> Unit,
    notificationOpen: Int = 0,
    depositReturn: Int = 0,
    modelOverride: CourierWorkViewModel? = null,
    notificationChat: Boolean = false,
) {
    val context = LocalContext.current
    // When no model is injected, a true result from gpsPilotGate ends composition here. With an
    // injected model the gate is skipped entirely.
    if (modelOverride == null &&
        gpsPilotGate(accountId, appearance, onTheme, onAccount, notificationOpen, notificationChat)
    ) {
        return
    }

    // The "work:$accountId" key gives each account its own view model instance, so switching
    // accounts never reuses another account's state.
    val model = modelOverride
        ?: viewModel<CourierWorkViewModel>(
            key = "work:$accountId",
            factory = viewModelFactory {
                initializer { CourierWorkViewModel(context.applicationContext as Application, accountId) }
            },
        )

    // The State object is kept as well as its value because WorkStatusBar and WorkTabContent are
    // handed uiState and read it themselves.
    val uiState = model.state.collectAsStateWithLifecycle()
    val ui by uiState
    val inspection by model.inspection.collectAsStateWithLifecycle()
    val closingState = model.closing.collectAsStateWithLifecycle()
    val closingUi by closingState
    val closingActive by model.closingShift.collectAsStateWithLifecycle()

    // Keyed by accountId, the tab survives configuration changes and resets to Home for a new
    // account. The MutableState itself is passed to pollCourierWork and WorkTabContent, so all
    // three share it.
    val selectedTab = rememberSaveable(accountId) { mutableStateOf(WorkTab.Home) }
    var tab by selectedTab
    // ChatStore.generation is part of the key, so a changed generation yields a different key and
    // a fresh ChatViewModel on the next recomposition.
    val chatKey = "chat:$accountId:${ChatStore.generation}"
    val chatModel: ChatViewModel? = viewModel<ChatViewModel>(
        key = chatKey,
        factory = viewModelFactory {
            initializer { ChatViewModel(context.applicationContext as Application, accountId) }
        },
    )
    val chatState = chatModel?.state?.collectAsStateWithLifecycle()?.value
    var deleteDialog by remember { mutableStateOf(false) }
    val hubLocation = rememberHubLocation(accountId, tab == WorkTab.Hubs)
    // Nearest hubs first once a location is known.
    val orderedHubs = remember(ui.hubs, hubLocation.point) {
        hubLocation.point?.let { point -> ui.hubs.sortedBy { it.distanceKm(point) } } ?: ui.hubs
    }

    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keying on tab restarts polling on every tab change. repeatOnLifecycle cancels the block
    // below RESUMED and starts it again on resume.
    LaunchedEffect(lifecycle, tab, chatModel) {
        if (chatModel != null) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                pollCourierWork(chatModel, selectedTab)
            }
        }
    }
    // A newly added observer is brought up to the current lifecycle state. If the screen is
    // already resumed, refresh therefore runs at once, and again on every later ON_RESUME.
    DisposableEffect(lifecycle, model) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) model.refresh()
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Periodic deposit refresh runs only while the Earnings tab is shown and the screen is
    // resumed.
    LaunchedEffect(lifecycle, tab, model) {
        if (tab == WorkTab.Earnings) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                refreshDepositsPeriodically(model)
            }
        }
    }
    // The default of 0 does nothing. Only a change to a positive value jumps to Earnings and loads
    // deposits, so passing the same number again does not fire.
    LaunchedEffect(depositReturn) {
        if (depositReturn > 0) {
            tab = WorkTab.Earnings
            model.deposits()
        }
    }
    LaunchedEffect(accountId) { NativePush.enqueue(context, accountId) }
    // Works like depositReturn. The chat tab is chosen only when notificationChat is set and a
    // chat model exists; otherwise Home.
    LaunchedEffect(notificationOpen) {
        if (notificationOpen > 0) {
            tab = if (notificationChat && chatModel != null) {
                WorkTab.Chat
            } else {
                WorkTab.Home
            }
            model.refresh()
        }
    }

    // The message only controls whether the dialog shows, because the text is fixed. Both dismiss
    // paths send DismissMessage.
    if (inspection.message != null) {
        AlertDialog(
            onDismissRequest = { model.action(CourierAction.DismissMessage) },
            confirmButton = {
                TextButton(
                    onClick = { model.action(CourierAction.DismissMessage) },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                ) {
                    Text(stringResource(R.string.close))
                }
            },
            text = { Text("Something went wrong. Please try again.") },
        )
    }
    // This also runs on first composition, so opening directly on Earnings or Hubs loads that
    // tab's data.
    LaunchedEffect(tab) {
        if (tab == WorkTab.Earnings) model.history(true)
        if (tab == WorkTab.Hubs) model.hubs()
    }

    val camera = inspection.cameraAngle
    // The early return skips the workspace and the delete dialog while the camera is open.
    if (camera != null) {
        CameraScreen(
            angle = camera,
            busy = inspection.busy,
            completedCount = inspection.capturedPhotos.size,
            sequential = inspection.captureSequence,
            onClose = { model.action(CourierAction.CloseCamera) },
            onCaptureStarted = model::captureStarted,
            onCaptureFailed = model::captureFailed,
            onPhotoSaved = { file -> model.savePhoto(camera, file) },
        )
        return
    }
    if (inspection.reviewAngle != null) {
        PhotoReviewScreen(inspection) { model.action(it) }
        return
    }
    if (inspection.inspectionOpen) {
        // A non-null closingActive id marks the inspection as a shift closing. The submit callback
        // is null otherwise.
        val closingId = closingActive
        InspectionScreen(
            inspection,
            { model.action(it) },
            false,
            closingId != null,
            closingId?.let { id -> { model.submitClosing(id) } },
        )
        return
    }

    val snapshot = ui.snapshot
    val currentDraft = ui.draft
    val pendingShift = closingUi.pending.firstOrNull()
    // Example: a draft with a startRequest but no completedShift counts as pending even when
    // pendingEnd is null.
    val endPending =
        ui.pendingEnd != null || (currentDraft?.startRequest != null && currentDraft.completedShift == null)

    CourierWorkspace(
        tab = tab,
        select = { tab = it },
        showHubs = true,
        unreadChat = if (chatModel != null) chatState?.summary?.unread ?: 0 else null,
        refresh = {
            model.refresh()
            if (tab == WorkTab.Earnings) {
                model.history(true)
                model.deposits()
            }
            if (tab == WorkTab.Hubs) model.hubs()
        },
        !ui.busy && !ui.uploading,
        dock = {
            WorkStatusBar(
                snapshot,
                currentDraft,
                pendingShift,
                endPending,
                uiState,
                closingState,
                model,
            )
        },
    ) { innerPadding ->
        WorkTabContent(
            chatModel,
            accountId,
            appearance,
            onTheme,
            onAccount,
            model,
            uiState,
            selectedTab,
            snapshot,
            currentDraft,
            closingState,
            context,
            hubLocation,
            orderedHubs,
            { deleteDialog = true },
            innerPadding,
        )
    }
    // This dialog only closes itself and takes no action on the model.
    if (deleteDialog) {
        AlertDialog(
            onDismissRequest = { deleteDialog = false },
            confirmButton = {
                TextButton(onClick = { deleteDialog = false }) {
                    Text(stringResource(R.string.close))
                }
            },
            text = {
                Text("Messages remain available in the support dashboard. Your courier contact stays saved.")
            },
        )
    }
}
