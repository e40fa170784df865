/*
 * Coordinates a shift's closing photo inspection between a local draft store and a remote
 * operations API, and exposes the outcome as a state flow. Public actions run under a mutex that
 * is shared by every repository instance with the same store lock key. Inside that lock they read
 * and write drafts on the IO dispatcher and check the shift with the server through verify. They
 * then call publish to reload the pending drafts and the selected draft into state. Submission
 * queues the draft, uploads each photo angle, begins a submission with a nonce, submits, confirms
 * the draft locally and then verifies the shift again.
 */
package com.teldavia.courier.business

import com.teldavia.courier.auth.AccountChangedException
import com.teldavia.courier.auth.AuthException
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.model.PhotoAngle
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ClosingInspectionRepository(
    internal val account: String,
    internal val auth: AuthRepository,
    internal val api: OperationsApi,
    private val store: ClosingInspectionStore
) {
    /**
     * Mutex is not reentrant, so code already running under guarded must call uploadLocked rather
     * than upload, or it deadlocks.
     */
    private val mutex = locks.computeIfAbsent(store.lockKey) { Mutex() }
    internal val mutable = MutableStateFlow(ClosingInspectionState())
    val state: StateFlow<ClosingInspectionState> = mutable.asStateFlow()
    internal var limit = 10

    suspend fun initialize() = guarded { publish() }

    suspend fun refresh(active: String? = null, previousPending: String? = null, more: Boolean = false) =
        guarded { ClosingInspectionRefresh(more, this, active, previousPending).run() }

    suspend fun prepare(shift: String) = guarded {
        val existing = io { store.read(shift) }
        // An unconfirmed draft that already has at least one photo is resumed as it is, without
        // server verification. Otherwise a new draft is prepared only if the server allows
        // submission.
        if (existing != null && !existing.confirmed && existing.photos.photos.isNotEmpty()) {
            mutable.update { it.copy(selected = existing) }
            return@guarded
        }
        val verification = verify(shift)
        if (!verification.canSubmit) throw OperationsException(OperationsProblem.Conflict)
        val prepared = io { store.prepare(verification) }
        mutable.update { it.copy(selected = prepared) }
        publish()
    }

    suspend fun savePhoto(shift: String, angle: PhotoAngle, file: File) = guarded {
        io { store.save(shift, angle, file) }
        publish(shift)
    }

    suspend fun pause(shift: String) = guarded {
        io { store.pause(shift) }
        publish(shift)
    }

    fun dismissProblem() = mutable.update { it.copy(problem = null) }

    /**
     * Unlike guarded actions, upload leaves busy untouched and lets failures reach the caller
     * instead of setting problem. The finally block still refreshes state.
     */
    suspend fun upload(shift: String) {
        mutex.withLock {
            try {
                uploadLocked(shift)
            } finally {
                publish(shift)
            }
        }
    }

    suspend fun submit(shift: String) = guarded {
        val draft = io { checkNotNull(store.read(shift)) }
        val verification = verify(shift)
        // If the server already records this draft as the shift's end inspection, an earlier
        // submission succeeded, so the draft is only confirmed locally.
        if (verification.end.inspectionId == draft.id) {
            io { store.confirm(shift) }
            publish(shift)
            return@guarded
        }
        // The server's current end inspection must be the one this draft replaces. For example,
        // replaces null with server id null passes, but any other server id is a conflict.
        if (!verification.canSubmit || verification.end.inspectionId != draft.replaces) {
            throw OperationsException(OperationsProblem.Conflict)
        }
        // A draft that is already sending skips queueing and uploading and goes straight to the
        // ready check.
        if (!draft.sending) {
            io { store.queue(shift) }
            publish(shift)
            uploadLocked(shift)
        }
        val uploaded = io { checkNotNull(store.read(shift)) }
        if (!uploaded.ready) throw OperationsException(OperationsProblem.DamagedPhotos)
        val nonce = io { store.beginSubmission(shift) }
        publish(shift)
        try {
            auth.authorized(account) { session ->
                submitVerifiedShift(session, verification, this, shift, nonce)
            }
            io { store.confirm(shift) }
            publish(shift)
            // A failed follow-up verification only marks the shift as failed.
            try {
                verify(shift)
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                mutable.update { it.copy(verifications = it.verifications - shift, failed = it.failed + shift) }
            }
        } catch (cause: OperationsException) {
            // An InvalidRequest marks the stored submission as invalid before rethrowing, and
            // guarded then turns the exception into state.problem.
            if (cause.problem == OperationsProblem.InvalidRequest) io { store.invalidSubmission(shift) }
            throw cause
        } finally {
            publish(shift)
        }
    }

    /**
     * The caller must hold the mutex.
     */
    private suspend fun uploadLocked(shift: String) {
        val draft = io { checkNotNull(store.read(shift)) }
        if (!draft.queued || draft.sending || draft.confirmed) return
        val verification = verify(shift)
        if (!verification.canSubmit || verification.end.inspectionId != draft.replaces) {
            throw OperationsException(OperationsProblem.Conflict)
        }
        PhotoAngle.entries.forEach { angle ->
            val current = io { checkNotNull(store.read(shift)) }
            if (!current.queued || current.sending || current.confirmed) return
            if (angle !in current.uploaded) {
                val photo = current.photos.photos[angle] ?: throw OperationsException(OperationsProblem.DamagedPhotos)
                auth.authorized(account) { session ->
                    val upload = api.signClosing(session, shift, photo.file)
                    api.uploadClosing(shift, upload, photo.file)
                    // Recording the upload id per angle lets a retried upload skip angles already
                    // in uploaded.
                    io { store.uploaded(shift, angle, photo.file, upload.id) }
                }
                publish(shift)
            }
        }
        io { store.finishUpload(shift) }
    }

    /**
     * Fetches the server verification, rebuilds pending and the verification map in state, then
     * reconciles the local draft with the server's end inspection.
     */
    internal suspend fun verify(shift: String): ShiftVerification {
        val verification = auth.authorized(account) { session -> api.verification(session, shift) }
        require(verification.shiftId == shift)
        mutable.update { current ->
            val remaining = current.pending.filterNot { it.id == shift }.toMutableList()
            // The shift is re-added to pending only when the server reports an end time and a
            // Pending closing requirement. An existing entry is preferred, otherwise a
            // CompletedShift is built that uses endedAt for both times.
            verification.endedAt?.takeIf { verification.closingRequirement == ClosingRequirement.Pending }?.let { endedAt ->
                remaining += current.shifts.firstOrNull { it.id == shift } ?: current.pending.firstOrNull { it.id == shift }
                    ?: CompletedShift(shift, endedAt, endedAt, null, ClosingRequirement.Pending)
            }
            current.copy(pending = remaining.sortedBy { it.startedAt }, verifications = current.verifications + (shift to verification),
                failed = current.failed - shift)
        }
        val draft = io { store.read(shift) }
        if (draft != null && draft.id == verification.end.inspectionId) io { store.confirm(shift) }
        else if (draft != null && verification.end.inspectionId != null && verification.end.inspectionId != draft.replaces) {
            io { store.archiveSuperseded(shift) }
            publish()
        }
        return verification
    }

    /**
     * The default argument is evaluated at each call, so it keeps whichever draft is currently
     * selected.
     */
    internal suspend fun publish(selected: String? = mutable.value.selected?.shiftId) {
        val pending = io { store.pending() }
        val selectedDraft = selected?.let { io { store.read(it) } }
        mutable.update { it.copy(drafts = pending, selected = selectedDraft) }
    }

    /**
     * CancellationException is caught before Exception so that cancellation is rethrown, not
     * reported. Other exceptions map to a problem: an OperationsException keeps its own problem,
     * auth failures become Forbidden, and anything else becomes Storage.
     */
    private suspend fun guarded(action: suspend () -> Unit) = mutex.withLock {
        mutable.update { it.copy(busy = true, problem = null) }
        try {
            action()
        } catch (cancelled: CancellationException) {
            mutable.update { it.copy(busy = false) }
            throw cancelled
        } catch (failure: Exception) {
            val problem = when (failure) {
                is OperationsException -> failure.problem
                is AuthException, is AccountChangedException -> OperationsProblem.Forbidden
                else -> OperationsProblem.Storage
            }
            mutable.update { it.copy(problem = problem) }
        } catch (thrown: Throwable) {
            mutable.update { it.copy(busy = false) }
            throw thrown
        }
        mutable.update { it.copy(busy = false) }
    }

    /**
     * Runs the blocking store calls off the caller's dispatcher.
     */
    private suspend fun <T> io(action: () -> T) = withContext(Dispatchers.IO) { action() }

    private companion object {
        /**
         * Keyed by store lock key, so separate repositories over the same store serialize their
         * actions.
         */
        val locks = ConcurrentHashMap<String, Mutex>()
    }
}
