/*
 * Keeps one courier account's work state in a single StateFlow and runs its operations one at a
 * time behind one mutex. Most public operations go through perform, which clears the problem, runs
 * the block and, on failure, marks the state stale with a mapped problem instead of throwing;
 * upload records the problem and also rethrows it. Network calls go through auth.authorized for
 * the account, and disk work goes through store on Dispatchers.IO. refreshLocked reloads details,
 * caches the snapshot, reconciles the pending shift end and reloads the inspection draft, so the
 * caller must already hold the lock. The inspection path runs prepareInspection, savePhoto,
 * queuePhotos, upload and startShift, and endShift then goes through the closing repository.
 */
package com.teldavia.courier.business

import com.teldavia.courier.auth.AccountChangedException
import com.teldavia.courier.auth.AuthException
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.auth.CourierSession
import com.teldavia.courier.model.PhotoAngle
import java.io.File
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

class CourierBusinessRepository(
    val accountId: String,
    private val auth: AuthRepository,
    internal val api: OperationsApi,
    internal val store: CourierWorkStore,
) {
    /**
     * One lock shared by perform, loadDeposits, loadConditions and upload; kotlinx Mutex is not
     * reentrant, so code already holding it must call refreshLocked and never refresh or perform.
     */
    private val mutex = Mutex()
    /**
     * Writes go through mutable.update, which applies each copy atomically against the latest
     * value, so updates from different coroutines are not lost.
     */
    internal val mutable = MutableStateFlow(CourierWorkState())
    val state: StateFlow<CourierWorkState> = mutable.asStateFlow()
    val closing =
        ClosingInspectionRepository(accountId, auth, api, store.closingStore())

    suspend fun initialize() {
        perform {
            // Clearing both to null means the next loadConditions or loadDeposits that returns
            // data always differs from the stored value and triggers a details reload.
            mutable.update { current ->
                current.copy(conditions = null, deposits = null)
            }
            // The cached snapshot is read from disk first, so state has data before any network
            // call; it may be null, and loadDraft accepts that.
            val snapshot = withContext(Dispatchers.IO) {
                loadCachedSnapshot(this@CourierBusinessRepository)
            }
            mutable.update { current ->
                current.copy(
                    snapshot = snapshot,
                    pendingEnd = store.pendingEnd(),
                )
            }
            loadDraft(snapshot)
            withContext(Dispatchers.IO) {
                refreshCachedState(this@CourierBusinessRepository)
            }
        }
        // Called only after perform has released the lock, since calling it inside would suspend
        // forever on the non-reentrant mutex; it still runs if the cached load failed.
        refresh()
    }

    suspend fun refresh() = perform { refreshLocked() }

    /**
     * Takes the mutex directly instead of using perform, so busy and problem are left untouched
     * and failures show only through the deposits flags.
     */
    suspend fun loadDeposits() {
        mutex.withLock {
            mutable.update { current ->
                current.copy(depositsLoading = true, depositsProblem = false)
            }
            try {
                val deposits = auth.authorized(accountId) { token ->
                    api.deposits(token)
                }
                // The comparison runs before the write, so only a result that differs from the
                // stored deposits costs an extra details request.
                val changed = deposits != state.value.deposits
                mutable.update { current -> current.copy(deposits = deposits) }
                // A failure in this reload is caught below as well, which sets deposits to null
                // and depositsProblem even though the deposits themselves loaded.
                if (changed) { refreshLocked() }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                // This failure is kept in the depositsProblem field and not in problem, and it is
                // not rethrown.
                mutable.update { current ->
                    current.copy(deposits = null, depositsProblem = true)
                }
            } finally {
                // The finally block clears the flag on success, failure and cancellation alike.
                mutable.update { current ->
                    current.copy(depositsLoading = false)
                }
            }
        }
    }

    /**
     * Mirrors loadDeposits with the conditions fields: its own flags, no rethrow, and a details
     * reload only when the result changed.
     */
    suspend fun loadConditions() {
        mutex.withLock {
            mutable.update { current ->
                current.copy(conditionsLoading = true, conditionsProblem = false)
            }
            try {
                val conditions = auth.authorized(accountId) { token ->
                    api.conditions(token)
                }
                val changed = conditions != state.value.conditions
                mutable.update { current ->
                    current.copy(conditions = conditions)
                }
                if (changed) { refreshLocked() }
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                mutable.update { current ->
                    current.copy(conditions = null, conditionsProblem = true)
                }
            } finally {
                mutable.update { current ->
                    current.copy(conditionsLoading = false)
                }
            }
        }
    }

    /**
     * Runs without the mutex and does not touch state.
     */
    suspend fun sessions(): List<CourierSession> = auth.sessions(accountId)
    /**
     * The token is unused. The URL is checked against conditions already in state, so when
     * conditions is null or the URL is not listed, the check yields false and Forbidden is thrown
     * before any request.
     */
    suspend fun conditionPhoto(url: String): ByteArray =
        auth.authorized(accountId) { _ ->
            // Only photos that belong to a listed condition may be fetched.
            val listed = state.value.conditions?.any {
                url in it.photos
            } == true
            if (!listed) throw OperationsException(OperationsProblem.Forbidden)
            api.conditionPhoto(url)
        }

    suspend fun loadHubs() {
        perform {
            mutable.update { current -> current.copy(loading = true) }
            val body = auth.authorized(accountId) { token ->
                api.hubs(token)
            }
            // The timestamp is taken after the response arrives and is stored both in the cache
            // and as hubsAt; hubsCached false marks the list as freshly loaded.
            val observedAt = System.currentTimeMillis()
            val hubs = withContext(Dispatchers.IO) {
                cacheLoadedHubs(this@CourierBusinessRepository, body, observedAt)
            }
            mutable.update { current ->
                current.copy(
                    loading = false,
                    hubs = hubs,
                    hubsAt = observedAt,
                    hubsCached = false,
                )
            }
        }
    }

    suspend fun loadHistory(reset: Boolean = false) {
        perform {
            mutable.update { current ->
                current.copy(loading = true)
            }
            // Paging by offset: with historyOffset 40 and a page of 15 entries, the next offset
            // becomes 55; a reset starts again at 0.
            val offset = if (reset) 0 else state.value.historyOffset
            val entries = auth.authorized(accountId) { token ->
                loadEarnings(this, token, offset)
            }
            val observedAt = System.currentTimeMillis()
            val merged = if (reset) {
                entries
            } else {
                (state.value.history + entries).distinctBy { it.id }
            }
            withContext(Dispatchers.IO) {
                cacheLoadedHistory(this@CourierBusinessRepository, merged, observedAt)
            }
            mutable.update { current ->
                current.copy(
                    history = merged,
                    moreHistory = entries.size == LEDGER_PAGE_SIZE,
                    historyOffset = offset + entries.size,
                    historyAt = observedAt,
                    historyCached = false,
                    loading = false,
                )
            }
        }
    }

    suspend fun prepareInspection() {
        perform {
            // Loads details once if nothing is known yet; if the snapshot is still null,
            // checkNotNull throws IllegalStateException, which problem maps to Unavailable.
            if (state.value.snapshot == null) refreshLocked()
            val snapshot = checkNotNull(state.value.snapshot)
            // A snapshot with an active shift gives Conflict and one without a bag gives NoBag, so
            // a draft is only created for a bag while no shift runs.
            if (snapshot.shift != null) {
                throw OperationsException(OperationsProblem.Conflict)
            }
            val bag = snapshot.bag
                ?: throw OperationsException(OperationsProblem.NoBag)
            val draft = withContext(Dispatchers.IO) {
                nextInspectionDraft(this@CourierBusinessRepository, bag)
            }
            mutable.update { current -> current.copy(draft = draft) }
        }
    }

    suspend fun savePhoto(angle: PhotoAngle, file: File) {
        perform {
            // Without a prepared draft this throws IllegalStateException, which perform records as
            // Unavailable; the returned draft replaces the one in state.
            val custodyId = checkNotNull(state.value.draft).custodyId
            val draft = withContext(Dispatchers.IO) {
                savePhotoDraft(custodyId, angle, file)
            }
            mutable.update { current -> current.copy(draft = draft) }
        }
    }

    suspend fun queuePhotos() {
        perform {
            val custodyId = checkNotNull(state.value.draft).custodyId
            withContext(Dispatchers.IO) {
                // This resolves to the two-argument top-level queuePhotos, not this member; the
                // draft is then re-read from the store so state matches disk.
                queuePhotos(this@CourierBusinessRepository, custodyId)
            }
            publishDraft(custodyId)
        }
    }

    suspend fun pauseUpload() {
        perform {
            val custodyId = checkNotNull(state.value.draft).custodyId
            withContext(Dispatchers.IO) {
                // Because upload holds the same mutex for its whole loop, this waits until a
                // running upload ends; the stored draft is then re-read.
                pauseUpload(this@CourierBusinessRepository, custodyId)
            }
            publishDraft(custodyId)
        }
    }

    suspend fun upload(custodyId: String) {
        mutex.withLock {
            mutable.update { current ->
                current.copy(uploading = true, problem = null)
            }
            try {
                // Angles are processed in PhotoAngle declaration order, and the draft is re-read
                // from the store for each one, so the queued flag, completedShift and the uploaded
                // set are current.
                for (angle in PhotoAngle.entries) {
                    val draft = withContext(Dispatchers.IO) {
                        store.draft(custodyId)
                    }
                    // A paused or already started draft ends the upload early.
                    if (!draft.queued || draft.completedShift != null) return
                    // Angles already in uploaded are skipped, so a later run resumes where a
                    // failed one stopped.
                    if (angle in draft.uploaded) continue
                    val photo = draft.photos.photos[angle]
                        ?: throw OperationsException(
                            OperationsProblem.DamagedPhotos,
                        )
                    auth.authorized(accountId) { token ->
                        val current = OperationsJson.snapshot(
                            api.details(token),
                            accountId,
                            System.currentTimeMillis(),
                        )
                        // Before each photo the live details must still show this custody and bag
                        // id; otherwise NoBag aborts the whole run.
                        if (current.bag?.custodyId != custodyId ||
                            current.bag?.id != draft.bagId
                        ) {
                            throw OperationsException(OperationsProblem.NoBag)
                        }
                        val intent = api.sign(
                            token,
                            photo.file,
                            custodyId,
                        )
                        api.upload(intent, photo.file)
                        api.confirm(token, intent.fileUrl)
                        withContext(Dispatchers.IO) {
                            // The upload is recorded only after confirm succeeds, so a failure in
                            // sign, upload or confirm leaves the angle unrecorded and it is sent
                            // again on the next run.
                            recordUpload(
                                custodyId,
                                angle,
                                photo,
                                intent,
                            )
                        }
                    }
                    publishDraft(custodyId)
                }
                // Reached only when every angle was either skipped as uploaded or sent in this
                // run.
                withContext(Dispatchers.IO) {
                    store.uploadFinished(custodyId)
                }
                publishDraft(custodyId)
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                mutable.update { current ->
                    current.copy(problem = problem(cause))
                }
                throw cause
            } finally {
                mutable.update { current ->
                    current.copy(uploading = false)
                }
            }
        }
    }

    suspend fun startShift() {
        perform {
            val draft = checkNotNull(state.value.draft)
            // Only a ready draft may start a shift; otherwise the failure is reported as
            // DamagedPhotos.
            if (!draft.ready) {
                throw OperationsException(OperationsProblem.DamagedPhotos)
            }
            val id = withContext(Dispatchers.IO) {
                // The start is recorded on disk before the request, and the id it returns is sent
                // with the request; publishing it lets state show the pending start.
                beginShiftStart(draft)
            }
            publishDraft(draft.custodyId)
            try {
                val body = auth.authorized(accountId) {
                    startShiftResponse(it, id, draft)
                }
                // A body without a string id throws JSONException, which is not a known rejection,
                // so it is rethrown and perform records Unavailable.
                val shiftId = JSONObject(body).getString("id").uuid()
                withContext(Dispatchers.IO) {
                    completeShiftStart(draft, shiftId)
                }
                refreshLocked()
            } catch (cause: Exception) {
                if (cause is CancellationException) throw cause
                // Only these server rejections undo the recorded start through rejectShiftStart;
                // ClosingPhotosRequired also reloads the closing inspection.
                val knownRejection = cause is OperationsException &&
                    cause.problem in setOf(
                        OperationsProblem.BagOffline,
                        OperationsProblem.NoBag,
                        OperationsProblem.InvalidRequest,
                        OperationsProblem.AlreadyActive,
                        OperationsProblem.ClosingPhotosRequired,
                    )
                if (knownRejection) {
                    withContext(Dispatchers.IO) {
                        rejectShiftStart(draft, cause)
                    }
                    publishDraft(draft.custodyId)
                    if (cause.problem == OperationsProblem.ClosingPhotosRequired) {
                        closing.refresh()
                    }
                }
                // A lost connection leaves it unknown whether the shift started.
                if (cause is OperationsException &&
                    cause.problem in setOf(
                        OperationsProblem.Network,
                        OperationsProblem.Unavailable,
                    )
                ) {
                    throw OperationsException(
                        OperationsProblem.ShiftUncertain,
                    )
                }
                throw cause
            }
        }
    }

    suspend fun endShift(shiftId: String) {
        // The pending end is stored on disk and in state before the closing submission, outside
        // the lock, so it survives a failed or interrupted submission.
        withContext(Dispatchers.IO) { store.pendingEnd(shiftId) }
        mutable.update { current -> current.copy(pendingEnd = shiftId) }
        closing.submit(shiftId)
        val accepted = closing.state.value.selected
        // Unless the closing state selects this shift as confirmed, the function returns here and
        // the pending end stays set.
        if (accepted?.shiftId != shiftId || !accepted.confirmed) return
        perform {
            // Rechecked under the lock because a refresh while waiting may already have cleared
            // the pending end.
            if (store.pendingEnd() == shiftId) {
                withContext(Dispatchers.IO) {
                    endShiftPendingEnd(this@CourierBusinessRepository)
                }
                mutable.update { current -> current.copy(pendingEnd = null) }
            }
            refreshLocked()
        }
    }

    /**
     * Runs without the mutex; the atomic update clears only problem.
     */
    fun dismissProblem() {
        mutable.update { current -> current.copy(problem = null) }
    }

    /**
     * The caller must hold the mutex. store.cache persists the response and returns the parsed
     * snapshot.
     */
    private suspend fun refreshLocked() {
        val body = auth.authorized(accountId) { token ->
            api.details(token)
        }
        val snapshot = withContext(Dispatchers.IO) {
            store.cache(body, System.currentTimeMillis())
        }
        withContext(Dispatchers.IO) {
            val pending = store.pendingEnd()
            // A stored pending end is dropped once it no longer matches the active shift: pending
            // "s1" with shift "s2" or no shift is cleared, while pending "s1" with shift "s1" is
            // kept.
            if (pending != null && pending != snapshot.shift?.id) {
                store.pendingEnd(null)
            }
        }
        mutable.update { current ->
            current.copy(
                snapshot = snapshot,
                stale = false,
                pendingEnd = store.pendingEnd(),
            )
        }
        loadDraft(snapshot)
    }

    private suspend fun publishDraft(custodyId: String) {
        // State takes the draft as the store now holds it, so state follows what was written to
        // disk.
        val draft = withContext(Dispatchers.IO) {
            store.draft(custodyId)
        }
        mutable.update { current -> current.copy(draft = draft) }
    }

    private suspend fun loadDraft(snapshot: CourierSnapshot?) {
        val draft = withContext(Dispatchers.IO) {
            loadDraftFromSnapshot(snapshot, this@CourierBusinessRepository)
        }
        mutable.update { current -> current.copy(draft = draft) }
    }

    // Runs the block under the lock; failures other than cancellation
    // are recorded as a problem in the state instead of being rethrown.
    private suspend fun perform(block: suspend () -> Unit) {
        // Sets busy and clears problem at the start; the finally block also resets loading, so
        // blocks that set loading do not have to clear it on failure.
        mutex.withLock {
            mutable.update { current ->
                current.copy(busy = true, problem = null)
            }
            try {
                block()
            } catch (cause: CancellationException) {
                throw cause
            } catch (cause: Exception) {
                mutable.update { current ->
                    current.copy(
                        stale = true,
                        problem = problem(cause),
                    )
                }
            } finally {
                mutable.update { current ->
                    current.copy(loading = false, busy = false)
                }
            }
        }
    }

    /**
     * Maps failures to problems: AuthException and AccountChangedException become Forbidden,
     * IOException becomes Storage, and any other exception, such as IllegalStateException from
     * checkNotNull, becomes Unavailable.
     */
    private fun problem(error: Exception): OperationsProblem = when (error) {
        is OperationsException -> error.problem
        is AuthException, is AccountChangedException ->
            OperationsProblem.Forbidden
        is IOException -> OperationsProblem.Storage
        else -> OperationsProblem.Unavailable
    }
}
