/*
 * Keeps one route-capture draft in memory and in a store, and syncs it with a remote tracking API.
 * Calls under mutex load the stored draft once, then drop it once its deadline passes. begin
 * creates the draft and starts the remote session, append adds checked fixes, stop seals the
 * draft, and flush uploads it in slices. uploadMutex serializes flush, which takes mutex only
 * briefly between network calls and checks the draft id each time, so a discard or a new draft
 * during upload ends it.
 */
package com.teldavia.courier.tracking

import com.teldavia.courier.auth.AuthRepository
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

internal class TrackingRepository(
    private val auth: AuthRepository,
    private val api: TrackingApi,
    private val store: TrackingStore,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()
    private val uploadMutex = Mutex()
    private var draft: TrackingDraft? = null
    private var initialized = false

    private suspend fun prune() {
        val local = draft ?: return
        // With a session the deadline is 24 hours after expiry, otherwise 32 hours after creation;
        // expiresAt 1,000,000 gives 87,400,000.
        val deadline = local.session?.let { it.expiresAt + 24 * 60 * 60_000L }
            ?: (local.createdAt + 32 * 60 * 60_000L)
        if (now() > deadline) save(null)
    }

    suspend fun expire(): Boolean = mutex.withLock {
        restore()
        prune()
        draft == null
    }

    private suspend fun save(value: TrackingDraft?) {
        // The field changes only after the write returns, and NonCancellable keeps a cancelled
        // caller from splitting the store and field apart.
        withContext(Dispatchers.IO + NonCancellable) {
            store.write(value); draft = value
        }
    }

    private suspend fun restore() {
        if (initialized) return
        draft = withContext(Dispatchers.IO) { store.read() }
        // A draft still open from an earlier process is closed at its last known fix.
        draft?.takeIf { it.stoppedAt == null }?.let {
            // Fallback order is last fix, then session start, then zero.
            save(it.copy(stoppedAt = it.lastCapturedAt ?: it.session?.startedAt ?: 0L))
        }
        initialized = true
    }

    suspend fun pending(account: String): TrackingDraft? = mutex.withLock { restore(); prune(); draft?.takeIf { it.accountId == account } }

    /** Starts an exclusive local route capture after checking that no remote route is active. */
    suspend fun begin(account: String, consentVersion: String = "supply-pilot-v1"): TrackingSession = mutex.withLock {
        require(consentVersion in setOf("supply-pilot-v1", "gps-trial-v1"))
        restore(); prune()
        // A draft from another account is deleted with its unsent points, so only a same-account
        // draft blocks a new start.
        if (draft?.accountId != null && draft?.accountId != account) save(null)
        check(draft == null) { "Pending route upload" }
        if (auth.authorized(account) { api.trackingSessions(it) }.any { it.active }) error("Stop the existing route first")
        val id = UUID.randomUUID().toString()
        // Saved before the remote start, so if that call fails the sessionless draft remains and
        // flush later confirms it with the same id.
        save(TrackingDraft(account, id, createdAt = now(), consentVersion = consentVersion))
        val local = checkNotNull(draft)
        val session = auth.authorized(account) { api.startTracking(it, local.id, local.consentVersion) }
        require(session.accountId == account && session.id == local.id && session.active)
        save(local.copy(session = session))
        session
    }

    /** Persists the fix only after every capture validation passes. */
    suspend fun append(account: String, id: String, at: Long, lat: Double, lon: Double, accuracy: Double): TrackingDraft = mutex.withLock {
        // No restore here, so a draft not yet loaded by begin or pending fails this check.
        val local = checkNotNull(draft); check(local.accountId == account && local.id == id && local.stoppedAt == null)
        val session = checkNotNull(local.session)
        require(at <= session.expiresAt && at >= session.startedAt && local.nextSequence <= pointLimit(local.consentVersion) &&
            acceptableFix(lat, lon, accuracy, 0L, false))
        // Timestamps must rise strictly; the first fix passes because null yields true.
        require(local.lastCapturedAt?.let { at > it } != false)
        val point = TrackPoint(local.nextSequence, at, lat, lon, accuracy)
        val updated = local.copy(nextSequence = local.nextSequence + 1, points = local.points + point, lastCapturedAt = at)
        save(updated); updated
    }

    suspend fun stop(account: String, at: Long) = mutex.withLock { restore()
        draft?.takeIf { it.accountId == account && it.stoppedAt == null }?.let { local ->
            val observed = maxOf(at, local.lastCapturedAt ?: 0L, local.session?.startedAt ?: 0L)
            // With at 500, last fix 700 and expiry 600, observed is 700 and the boundary is 600.
            val boundary = local.session?.expiresAt?.let { observed.coerceAtMost(it) } ?: observed
            save(local.copy(stoppedAt = boundary)) // The stop boundary never passes the session expiry.
        }
    }
    /**
     * Marking initialized stops a later restore from reloading a stale stored draft.
     */
    suspend fun discard() = mutex.withLock { save(null); initialized = true }

    /** Uploads one bounded point slice at a time; every accepted slice is removed locally. */
    suspend fun flush(account: String): Unit = uploadMutex.withLock {
        // pending takes mutex while uploadMutex is held, so the lock order is always upload then
        // draft.
        val local = pending(account) ?: return
        val id = local.id
        // A draft without a session is confirmed remotely with its own id
        // before any points upload.
        var current = if (local.session == null) {
            val session = auth.authorized(account) { api.startTracking(it, id, local.consentVersion) }
            require(session.accountId == account && session.id == id)
            mutex.withLock {
                val raced = draft ?: return
                if (raced.id != id || raced.accountId != account) return
                (raced.copy(session = session, stoppedAt = maxOf(raced.stoppedAt ?: 0L, session.startedAt)).also { save(it) })
            }
        } else {
            local
        }
        while (current.points.isNotEmpty()) {
            // Slices of up to 60 points; after each accepted call the draft drops that many from
            // the front, which holds because append only adds at the end.
            val batch = current.points.take(60)
            auth.authorized(account) { api.trackingPoints(it, id, batch) }
            // If the draft was cleared or replaced during the call, flush returns without touching
            // the new one.
            current = mutex.withLock { val raced = draft ?: return; if (raced.id != id || raced.accountId != account) return; val updated = raced.copy(points = raced.points.drop(batch.size)); save(updated); updated }
        }
        // An unstopped draft keeps its state and waits for a later flush.
        val at = current.stoppedAt ?: return
        auth.authorized(account) { api.stopTracking(it, id, at) }
        mutex.withLock { val raced = draft ?: return; if (raced.id == id && raced.accountId == account) save(null) }
    }

    /** Stops active server-side routes, only the one with [expectedId] when it is given. */
    suspend fun stopRemoteRemainder(account: String, expectedId: String? = null) {
        // A null expectedId stops every active route of the account.
        val remote = auth.authorized(account) { api.trackingSessions(it) }.filter { it.active && (expectedId == null || it.id == expectedId) }
        remote.forEach { session -> auth.authorized(account) { api.stopTracking(it, session.id, null) } }
    }
}
