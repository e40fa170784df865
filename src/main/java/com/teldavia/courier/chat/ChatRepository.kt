/*
 * Keeps one account's chat state in a StateFlow: a locally stored draft of text and up to four
 * photos, the message history, the server summary and a problem code. Draft changes run one at a
 * time under the mutations lock, through mutate or edit, and each one calls restore first so the
 * stored draft is loaded once. History fetches and read marks use a separate history lock, so
 * polling can run while a send is in flight. Sending gives the draft a request id, uploads its
 * photos, then marks it uncertain until the server echoes that id, and edits are refused
 * meanwhile.
 */
package com.teldavia.courier.chat

import com.teldavia.courier.auth.AccountChangedException
import com.teldavia.courier.auth.AuthException
import com.teldavia.courier.auth.AuthProblem
import com.teldavia.courier.auth.AuthRepository
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

class ChatRepository(
    private val account: String,
    private val auth: AuthRepository,
    private val api: ChatApi,
    private val store: ChatStore,
) {
    /**
     * Serializes draft changes so two calls can't read the same draft and overwrite each other's
     * save.
     */
    private val mutations = Mutex()
    private val history = Mutex()
    private val mutable = MutableStateFlow(ChatState())
    val state = mutable.asStateFlow()
    /**
     * Read and written only from restore, which is only called while the mutations lock is held.
     */
    private var loaded = false

    private suspend fun restore() {
        if (loaded) return
        // Passes the draft's photo ids to prune, the same way the code does after a removal and
        // after a send.
        val draft = withContext(Dispatchers.IO) { store.read().also { store.prune(it.photos) } }
        // Setting older to true lets earlier() try a fetch before any page has reported whether
        // more history exists.
        mutable.update { it.copy(draft = draft, older = true, ready = true) }
        loaded = true
    }
    /**
     * NonCancellable lets the write and the state update finish together even if the caller is
     * cancelled, so the store and the StateFlow stay in step.
     */
    private suspend fun save(draft: ChatDraft) = withContext(Dispatchers.IO + NonCancellable) {
        store.write(draft)
        mutable.update { it.copy(draft = draft) }
    }
    suspend fun initialize() = mutate { restore() }
    suspend fun edit(body: String) = mutations.withLock {
        try {
            // A failed check throws IllegalStateException, which problem() maps to Storage;
            // clearing requestId makes the next send use a new id for the edited content.
            restore(); check(!state.value.draft.uncertain)
            save(state.value.draft.copy(body = body, requestId = null))
            mutable.update { it.copy(problem = null) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { problem(e) }
    }
    suspend fun addPhoto(bytes: ByteArray) = mutate {
        restore(); val draft = state.value.draft
        // A fifth photo fails this check and shows up as a Storage problem.
        check(!draft.uncertain && draft.photos.size < 4)
        val id = UUID.randomUUID().toString()
        // The bytes are stored before the draft names the id, so a saved draft never points at a
        // photo that isn't stored.
        withContext(Dispatchers.IO) { store.put(id, bytes) }
        save(draft.copy(photos = draft.photos + id, requestId = null))
    }
    suspend fun removePhoto(id: String) = mutate {
        restore(); val draft = state.value.draft; check(!draft.uncertain)
        save(draft.copy(photos = draft.photos - id, requestId = null))
        withContext(Dispatchers.IO) { store.prune(state.value.draft.photos) }
        // The server discard is ignored if it fails, but cancellation is still rethrown.
        try { auth.authorized(account) { api.discard(it, id) } }
        catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }
    suspend fun send() = mutate {
        restore(); var draft = state.value.draft
        // An empty draft fails with IllegalArgumentException, which shows up as a Storage problem.
        require(draft.body.isNotBlank() || draft.photos.isNotEmpty())
        // A retry after an uncertain failure keeps the id it already has, so the server sees the
        // same request id again.
        if (draft.requestId == null) {
            draft = draft.copy(requestId = UUID.randomUUID().toString())
            save(draft)
        }
        // An uncertain draft has already uploaded its photos, so a retry goes straight to the send
        // call.
        if (!draft.uncertain) {
            draft.photos.forEach { id ->
                val bytes = withContext(Dispatchers.IO) { store.photo(id) }
                auth.authorized(account) { api.upload(it, id, bytes) }
            }
            draft = draft.copy(uncertain = true)
            save(draft)
        }
        try {
            // The draft stays uncertain until the server confirms its request id.
            val sent = auth.authorized(account) { api.send(it, account, draft) }
            // If the echoed id doesn't match, this throws and the draft stays uncertain.
            check(sent.requestId == draft.requestId)
            save(ChatDraft())
            withContext(Dispatchers.IO) { store.prune(emptyList()) }
        } catch (e: ChatHttpException) {
            // Only definitive failures clear the pending request; others keep the draft uncertain.
            if (e.definitive) save(draft.copy(requestId = null, uncertain = false))
            // Rethrowing lets mutate map the HTTP status to a problem.
            throw e
        }
    }
    suspend fun poll(open: Boolean) = history.withLock {
        try {
            val summary = auth.authorized(account) { api.summary(it, account) }
            // Network and Unavailable problems are cleared only when no send is pending, so a send
            // failure stays visible until that send is resolved.
            mutable.update { current ->
                current.copy(
                    summary = summary,
                    problem = if (!current.draft.uncertain && current.problem in setOf(ChatProblem.Network, ChatProblem.Unavailable)) null else current.problem,
                )
            }
            if (!open) return@withLock
            if (!state.value.loaded) {
                val page = auth.authorized(account) { api.messages(it, account) }
                mutable.update { it.copy(messages = page.items, loaded = true, older = page.more, problem = null) }
            } else {
                // Fetch at most five pages of newer messages.
                for (attempt in 1..5) {
                    // Example: if the last local sequence is 40 and summary.last is 45, this
                    // fetches after 40. It stops once 45 is reached, when a page is empty or
                    // reports no more, or after five rounds.
                    val after = state.value.messages.lastOrNull()?.sequence ?: 0L
                    if (after >= summary.last) break
                    val page = auth.authorized(account) { api.messages(it, account, after = after) }
                    merge(page.items); if (!page.more || page.items.isEmpty()) break
                }
            }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { problem(e) }
    }
    suspend fun earlier() = history.withLock {
        if (!state.value.older) return@withLock
        // The finally block resets historyBusy on success, on failure and on cancellation.
        mutable.update { it.copy(historyBusy = true) }
        try {
            // The cursor is null when no messages are loaded yet.
            val page = auth.authorized(account) { api.messages(it, account, before = state.value.messages.firstOrNull()?.sequence) }
            merge(page.items); mutable.update { it.copy(older = page.more, problem = null) }
        } catch (e: CancellationException) { throw e } catch (e: Exception) { problem(e) }
        finally { mutable.update { it.copy(historyBusy = false) } }
    }
    suspend fun readLatest() = history.withLock {
        val latest = state.value.messages.lastOrNull()?.sequence ?: return@withLock
        // Example: if the server's read mark is 10 and the newest local sequence is 12, this calls
        // read(12); at 10 or below it does nothing.
        if (latest <= (state.value.summary?.read ?: 0L)) return@withLock
        try { val summary = auth.authorized(account) { api.read(it, account, latest) }; mutable.update { it.copy(summary = summary) } }
        catch (e: CancellationException) { throw e } catch (_: Exception) {}
    }
    suspend fun photo(id: String, local: Boolean): ByteArray =
        if (local) withContext(Dispatchers.IO) { store.photo(id) } else auth.authorized(account) { api.photo(it, id) }
    fun photoFailed() = mutable.update { it.copy(problem = ChatProblem.Invalid) }

    /**
     * distinctBy keeps the first copy of each id, so a message already held wins over an incoming
     * one with the same id; the result is then ordered by sequence.
     */
    private fun merge(items: List<ChatMessage>) = mutable.update { current ->
        current.copy(messages = (current.messages + items).distinctBy { it.id }.sortedBy { it.sequence })
    }
    private suspend fun mutate(block: suspend () -> Unit) = mutations.withLock {
        mutable.update { it.copy(busy = true, problem = null) }
        try { block() } catch (e: CancellationException) { throw e } catch (e: Exception) { problem(e) }
        finally { mutable.update { it.copy(busy = false) } }
    }
    /**
     * Statuses 400, 409, 413 and 422 map to Invalid, 403 to Denied and any other status to
     * Unavailable. Exceptions not listed here, including the check and require failures above, map
     * to Storage.
     */
    private fun problem(error: Exception) = mutable.update { current -> current.copy(problem = when (error) {
        is ChatHttpException -> when (error.status) { 400, 409, 413, 422 -> ChatProblem.Invalid; 403 -> ChatProblem.Denied; else -> ChatProblem.Unavailable }
        is IOException -> ChatProblem.Network
        is AuthException -> when (error.problem) { AuthProblem.Network -> ChatProblem.Network; AuthProblem.Unavailable -> ChatProblem.Unavailable; else -> ChatProblem.Denied }
        is AccountChangedException -> ChatProblem.Denied
        else -> ChatProblem.Storage
    }) }
}
