/*
 * Holds the courier screen's UI state in a StateFlow and keeps it in step with saved instance
 * state, the theme preference and the inspection photo store. The selected tab and the inspection
 * flag come back from SavedStateHandle, and the theme comes back from shared preferences. On
 * creation a coroutine clears leftover camera temp files and recovers the stored draft on the IO
 * dispatcher. Actions pass through reduceCourierState unless a capture is in progress.
 * captureStarted sets busy, and either savePhoto or captureFailed must follow to clear it.
 */
package com.teldavia.courier.ui

import android.app.Application
import androidx.core.content.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.viewModelScope
import com.teldavia.courier.data.InspectionDraft
import com.teldavia.courier.data.InspectionImageEncoder
import com.teldavia.courier.data.InspectionPhotoStore
import com.teldavia.courier.model.AppTab
import com.teldavia.courier.model.CourierAction
import com.teldavia.courier.model.CourierMessage
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.PhotoAngle
import com.teldavia.courier.model.ThemeMode
import com.teldavia.courier.model.initialCourierUiState
import com.teldavia.courier.model.photoCaptureCommitted
import com.teldavia.courier.model.reduceCourierState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class CourierViewModel(
    application: Application,
    private val savedState: SavedStateHandle,
) : AndroidViewModel(application) {
    private val preferences = application.getSharedPreferences("appearance", android.content.Context.MODE_PRIVATE)
    internal val store = InspectionPhotoStore(
        root = File(application.filesDir, "inspection-outbox"),
        scope = "preview-only:PXB-V4-00003",
    )
    /**
     * Saved names that match no enum entry fall back, so a stored "selectedTab" naming no AppTab
     * gives Home. loading stays true until the init coroutine finishes.
     */
    private val mutableState = MutableStateFlow(
        initialCourierUiState().copy(
            selectedTab = savedState.get<String>("selectedTab")
                ?.let { name -> AppTab.entries.firstOrNull { it.name == name } } ?: AppTab.Home,
            inspectionOpen = savedState.get<Boolean>("inspectionOpen") ?: false,
            themeMode = ThemeMode.entries.firstOrNull { it.name == preferences.getString("theme", null) } ?: ThemeMode.System,
            loading = true,
        ),
    )
    val state: StateFlow<CourierUiState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            try {
                showDraft(withContext(Dispatchers.IO) {
                    // Drop leftover camera temp files before restoring the saved draft.
                    application.cacheDir.resolve("inspection-camera").listFiles()
                        ?.filter { it.name.startsWith("capture-") || it.name.startsWith("encoded-") }
                        ?.forEach(File::delete)
                    store.recover()
                })
            } catch (error: CancellationException) {
                // Cancellation is rethrown so that clearing viewModelScope is not reported as a
                // storage error.
                throw error
            } catch (_: Exception) {
                mutableState.update { it.copy(message = CourierMessage.StorageError) }
            } finally {
                // Runs after success, failure or cancellation, so loading never stays stuck.
                mutableState.update { it.copy(loading = false) }
            }
        }
    }

    fun dispatch(action: CourierAction) {
        // While busy, every action is dropped, so the state cannot change under a capture being
        // saved.
        if (state.value.busy) return
        mutableState.update { reduceCourierState(it, action) }
        // Written after the reducer runs, so a recreated process restores the post-action tab and
        // inspection flag.
        savedState["inspectionOpen"] = state.value.inspectionOpen
        savedState["selectedTab"] = state.value.selectedTab.name
    }

    fun setTheme(mode: ThemeMode) {
        // The androidx edit helper applies asynchronously by default, and the in-memory state
        // updates at once.
        preferences.edit { putString("theme", mode.name) }
        mutableState.update { it.copy(themeMode = mode) }
    }

    fun captureStarted() {
        // Clearing the message hides any earlier storage or damaged-photo notice for the new
        // capture.
        mutableState.update { it.copy(busy = true, message = null) }
    }

    fun captureFailed() {
        mutableState.update { it.copy(busy = false) }
    }

    fun savePhoto(angle: PhotoAngle, source: File) {
        viewModelScope.launch {
            try {
                val draft = withContext(Dispatchers.IO) {
                    // Created beside the source with the "encoded-" prefix, so the init cleanup
                    // removes it if the process dies mid-save.
                    val encoded = File.createTempFile("encoded-", ".jpg", source.parentFile)
                    try {
                        InspectionImageEncoder.encode(source, encoded)
                        store.put(angle, encoded, System.currentTimeMillis())
                    } finally {
                        // Both temp files are deleted whether encoding or storing succeeds or
                        // throws.
                        source.delete()
                        encoded.delete()
                    }
                }
                mutableState.update { state ->
                    photoCaptureCommitted(state, draft.photos.mapValues { it.value.file.absolutePath })
                }
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                // Nothing is committed, so the capture that failed is dropped.
                mutableState.update { it.copy(message = CourierMessage.StorageError) }
            } finally {
                // Clearing busy here re-enables dispatch after every outcome.
                mutableState.update { it.copy(busy = false) }
            }
        }
    }

    /**
     * Replaces photoPaths with the recovered ones. The message becomes DamagedPhotos when any
     * angle was damaged and is cleared otherwise.
     */
    private fun showDraft(draft: InspectionDraft) {
        mutableState.update {
            it.copy(
                photoPaths = draft.photos.mapValues { entry -> entry.value.file.absolutePath },
                message = if (draft.damagedAngles.isEmpty()) null else CourierMessage.DamagedPhotos,
            )
        }
    }
}
