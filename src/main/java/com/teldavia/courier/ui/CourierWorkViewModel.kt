/*
 * Connects the courier screens to a CourierBusinessRepository and its closing part, and exposes
 * their state flows alongside an inspection UI state held here. Work-start inspections and
 * shift-closing inspections share that one UI state, and closingTarget decides which draft a
 * captured photo goes to; null means the work-start draft. Each action launches on viewModelScope,
 * awaits repository suspend calls, and then reads the repository state to decide whether to open
 * the inspection or enqueue upload workers. Before a draft is reopened, its pending upload is
 * cancelled through WorkManager, and drafts still marked queued are enqueued again.
 */
package com.teldavia.courier.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import androidx.work.WorkManager
import com.teldavia.courier.auth.CourierSession
import com.teldavia.courier.business.ClosingDraft
import com.teldavia.courier.business.ClosingInspectionState
import com.teldavia.courier.business.ClosingUploadWorker
import com.teldavia.courier.business.CourierBusinessRepository
import com.teldavia.courier.business.CourierWorkContainer
import com.teldavia.courier.business.CourierWorkState
import com.teldavia.courier.business.InspectionUploadWorker
import com.teldavia.courier.business.WorkDraft
import com.teldavia.courier.business.uuid
import com.teldavia.courier.data.InspectionImageEncoder
import com.teldavia.courier.model.AppTab
import com.teldavia.courier.model.CourierAction
import com.teldavia.courier.model.CourierMessage
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.PhotoAngle
import com.teldavia.courier.model.ShiftStatus
import com.teldavia.courier.model.photoCaptureCommitted
import com.teldavia.courier.model.reduceCourierState
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class CourierWorkViewModel(
    app: Application,
    val accountId: String,
    private val repository: CourierBusinessRepository = CourierWorkContainer.repository(app, accountId)
) : AndroidViewModel(app) {
    val state: StateFlow<CourierWorkState> = repository.state
    val closing: StateFlow<ClosingInspectionState> = repository.closing.state
    /**
     * Holds the shift id of the closing inspection in progress; inspectClosing sets it and inspect
     * clears it.
     */
    private val closingTarget = MutableStateFlow<String?>(null)
    val closingShift: StateFlow<String?> = closingTarget.asStateFlow()
    /**
     * Every later change goes through reduceCourierState, photoCaptureCommitted or copy.
     */
    private val inspectionState = MutableStateFlow(
        CourierUiState(AppTab.Home, "", "", 0, 0, "", false, 0, "", "", ShiftStatus.OffShift, null, false)
    )
    val inspection: StateFlow<CourierUiState> = inspectionState.asStateFlow()

    /**
     * Both repositories are initialized before any draft is read, so the queued checks see loaded
     * drafts and each draft still marked queued gets an upload worker again.
     */
    init {
        viewModelScope.launch {
            repository.initialize()
            repository.closing.initialize()
            closing.value.drafts.filter(ClosingDraft::queued).forEach {
                ClosingUploadWorker.enqueue(app, accountId, it.shiftId)
            }
            repository.closing.refresh(state.value.snapshot?.shift?.id, state.value.pendingEnd)
            state.value.draft?.takeIf(WorkDraft::queued)?.let { InspectionUploadWorker.enqueue(app, accountId, it.custodyId) }
        }
    }

    fun refresh() {
        viewModelScope.launch {
            repository.refresh()
            repository.closing.refresh(state.value.snapshot?.shift?.id, state.value.pendingEnd)
        }
    }
    /**
     * Suspends, so a caller can await deposits and then conditions, in that order.
     */
    suspend fun refreshDeposits() {
        repository.loadDeposits()
        repository.loadConditions()
    }
    fun deposits() {
        viewModelScope.launch {
            refreshDeposits()
            repository.refresh()
        }
    }
    suspend fun sessions(): List<CourierSession> = repository.sessions()
    suspend fun conditionPhoto(url: String) = repository.conditionPhoto(url)
    fun hubs() { viewModelScope.launch { repository.loadHubs() } }
    fun history(reset: Boolean = false) { viewModelScope.launch { repository.loadHistory(reset) } }
    /**
     * Either repository can hold a problem, so both are cleared.
     */
    fun dismissProblem() {
        repository.dismissProblem()
        repository.closing.dismissProblem()
    }

    /**
     * Differs from refresh only in the trailing true passed to closing.refresh.
     */
    fun moreShifts() {
        viewModelScope.launch { repository.closing.refresh(state.value.snapshot?.shift?.id, state.value.pendingEnd, true) }
    }

    fun inspectClosing(shift: String) {
        viewModelScope.launch {
            // Cancel any running closing upload for this shift before the draft is prepared.
            withContext(Dispatchers.IO) {
                // result.get() blocks until WorkManager has applied the cancellation, which is why
                // it runs on IO, and prepare starts only after it returns.
                WorkManager.getInstance(getApplication()).cancelUniqueWork(ClosingUploadWorker.name(accountId, shift)).result.get()
            }
            repository.closing.prepare(shift)
            // Continues only if prepare left no problem and selected this shift with an
            // unconfirmed draft; otherwise nothing opens and closingTarget keeps its old value.
            val draft = closing.value.selected?.takeIf {
                closing.value.problem == null && it.shiftId == shift && !it.confirmed
            } ?: return@launch
            // A draft that is queued but not sending is paused and then read again, so the photos
            // shown come from the paused draft.
            val visible = if (draft.queued && !draft.sending) {
                repository.closing.pause(shift)
                closing.value.selected ?: return@launch
            } else draft
            closingTarget.value = shift
            // A draft already sending sets the target but does not open the inspection.
            if (visible.sending) return@launch
            // Opens the inspection with the draft's photo paths keyed by angle and clears
            // reviewAngle before the reducer applies ContinuePhotos.
            inspectionState.update {
                reduceCourierState(it.copy(inspectionOpen = true, photoPaths = visible.photos.photos.mapValues { item ->
                    item.value.file.absolutePath
                }, reviewAngle = null), CourierAction.ContinuePhotos)
            }
        }
    }

    fun submitClosing(shift: String) {
        viewModelScope.launch {
            // The inspection UI closes before the shift ends. Afterwards, the closing list is
            // refreshed only when the selected draft reports confirmed.
            action(CourierAction.CloseInspection)
            repository.endShift(shift)
            closing.value.drafts.filter(ClosingDraft::queued).forEach {
                ClosingUploadWorker.enqueue(getApplication(), accountId, it.shiftId)
            }
            if (closing.value.selected?.confirmed == true) {
                repository.closing.refresh(
                    state.value.snapshot?.shift?.id,
                    state.value.pendingEnd
                )
            }
        }
    }

    fun start() { viewModelScope.launch { repository.startShift() } }
    fun inspect() {
        viewModelScope.launch {
            // Clearing the target first sends later photos to the work draft instead of a closing
            // draft.
            closingTarget.value = null
            repository.prepareInspection()
            val draft = state.value.draft ?: return@launch
            // Opens only when there is no problem, no pending startRequest, and the draft is not
            // queued.
            if (state.value.problem == null && draft.startRequest == null && !draft.queued) {
                inspectionState.update { reduceCourierState(it.copy(inspectionOpen = true, photoPaths = draft.photos.photos.mapValues { item -> item.value.file.absolutePath }), CourierAction.ContinuePhotos) }
            }
        }
    }
    fun editInspection() {
        viewModelScope.launch { // cancel the queued upload worker before reopening the draft
            val draft = state.value.draft ?: return@launch
            // Without a custodyId there is no worker name to cancel, so nothing happens.
            val id = draft.custodyId ?: return@launch
            withContext(Dispatchers.IO) {
                WorkManager.getInstance(getApplication())
                    .cancelUniqueWork("inspection:${uuid(accountId)}:${uuid(id)}").result.get()
            }
            repository.pauseUpload()
            // inspect launches its own coroutine, so this call does not wait for it.
            inspect()
        }
    }
    /**
     * The worker is enqueued only if queuePhotos left the draft marked queued.
     */
    fun queue() { viewModelScope.launch { repository.queuePhotos(); state.value.draft?.takeIf(WorkDraft::queued)?.let { InspectionUploadWorker.enqueue(getApplication(), accountId, it.custodyId) } } }
    fun action(action: CourierAction) {
        // During a closing inspection, capture actions are dropped unless the selected draft is
        // editable; a null selection also blocks them because null != true.
        if (closingTarget.value != null && action is CourierAction.CapturePhoto &&
            closing.value.selected?.editable != true) return
        inspectionState.update { reduceCourierState(it, action) }
    }
    fun captureStarted() { inspectionState.update { it.copy(busy = true) } }
    fun captureFailed() { inspectionState.update { it.copy(busy = false) } }
    fun savePhoto(angle: PhotoAngle, file: File) { viewModelScope.launch {
        // The target is read once, so the result is taken from the draft the photo went to.
        val target = closingTarget.value
        // savePhoto reports its own outcome: busy is cleared with StorageError on every failure
        // path.
        try {
            withContext(Dispatchers.IO) {
                // The temp file sits beside the original, and the finally block deletes both
                // whether encoding or saving succeeds or throws.
                val compressed = File.createTempFile("work-photo-", ".jpg", file.parentFile)
                try {
                    InspectionImageEncoder.encode(file, compressed)
                    target?.let { repository.closing.savePhoto(it, angle, compressed) }
                        ?: repository.savePhoto(angle, compressed)
                }
                finally { compressed.delete(); file.delete() }
            }
            val toClosing = target != null
            // The problem and photos are read from the same repository the photo was saved to.
            val problem = if (toClosing) closing.value.problem else state.value.problem
            val captured = if (toClosing) closing.value.selected?.photos else state.value.draft?.photos
            if (problem == null) {
                // If the draft has no photos, an empty path map is committed.
                inspectionState.update { photoCaptureCommitted(it, (captured?.photos ?: emptyMap()).mapValues { item -> item.value.file.absolutePath }) }
            } else {
                inspectionState.update { it.copy(busy = false, message = CourierMessage.StorageError) }
            }
        } catch (error: CancellationException) {
            throw error // never swallow lifecycle cancellation as a storage failure
        } catch (error: Exception) {
            inspectionState.update { it.copy(busy = false, message = CourierMessage.StorageError) }
        }
    } }
}
