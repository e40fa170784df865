/*
 * AuthRepository keeps one courier session, persisted through SessionStore, and publishes it to
 * observers as an AccountState StateFlow. Every public entry point runs inside operation(), which
 * holds a single mutex, marks the state busy, and turns AuthException into state through
 * handleFailure. Token use goes through access(), which reuses the access token, refreshes it near
 * expiry, or clears the session when the refresh outcome is unknown. commit writes the store
 * before replacing the in-memory record, so a failed write leaves the record unchanged.
 */
package com.teldavia.courier.auth

import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class AuthRepository(
    private val api: NativeAuthApi,
    private val store: SessionStore,
    private val onSignedOut: () -> Unit = {},
    private val afterLocalLogout: suspend (String) -> Unit = {},
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val mutex = Mutex()
    private val mutableState = MutableStateFlow(AccountState())
    val state: StateFlow<AccountState> = mutableState.asStateFlow()
    // In-memory copy of the last successfully committed session; null means signed out.
    private var record: StoredSession? = null
    private var restored = false

    // The stored session is shown unverified first, then confirmed by loadProfile. Because of
    // restoreOnly, calls after the first return without reading the store again.
    suspend fun restore() = operation(restoreOnly = true) {
        restored = true
        record = withContext(Dispatchers.IO) { store.read() }
        if (record == null) signedOut() else {
            showRecord(verified = false)
            loadProfile()
        }
    }

    // If saving the newly issued session fails, the server session is logged out on a best-effort
    // basis so it is not left open, and the storage error is rethrown.
    suspend fun login(email: String, password: String) = operation {
        if (record != null) return@operation
        val issued = api.login(email, password)
        validateFresh(issued)
        try {
            commit(StoredSession(issued))
        } catch (error: AuthException) {
            runCatching { api.logout(issued.refreshToken) }
            throw error
        }
        showRecord(verified = true)
    }

    // A request that fails with Expired is retried once with a forced refresh, but only while a
    // session is still stored. The result is captured as a Result so the caller sees request
    // failures outside the lock; with propagate set, handled auth failures are rethrown to the
    // caller.
    suspend fun <T> authorized(accountId: String, request: suspend (String) -> T): T {
        var output: Result<T>? = null
        operation(propagate = true) {
            val currentId = record?.pair?.profile?.id
            // Stops a request made for one account from running with another account's tokens.
            if (currentId != accountId) throw AccountChangedException()
            val pair = access()
            output = try {
                requestWithAccess(pair, request)
            } catch (error: AuthException) {
                if (error.problem != AuthProblem.Expired || record == null) throw error
                requestWithAccess(access(force = true), request)
            }
        }
        // A request failure is rethrown only after the lock is released.
        return checkNotNull(output).getOrThrow()
    }

    suspend fun sessions(accountId: String): List<CourierSession> =
        authorized(accountId) { api.sessions(it) }

    suspend fun reloadProfile() = operation { loadProfile() }

    suspend fun changePassword(current: String, replacement: String) = operation {
        val pair = access()
        api.changePassword(pair.accessToken, current, replacement)
        // Carries the existing retryAt forward so a rate-limit backoff survives the password
        // change.
        commit(StoredSession(pair.withProfile(pair.profile.copy(mustChangePassword = false)), retryAt = record?.retryAt ?: 0))
        showRecord(verified = true, problem = AuthProblem.PasswordChanged)
    }

    // The local session is cleared before the server is contacted, so the user ends up signed out
    // even when the network call fails; that failure only sets LogoutUnconfirmed. Errors from
    // afterLocalLogout are ignored.
    suspend fun logout() = operation {
        val refreshToken = record?.pair?.refreshToken
        val accessToken = record?.pair?.accessToken
        commit(null)
        signedOut()
        accessToken?.let { runCatching { afterLocalLogout(it) } }
        refreshToken?.let { token ->
            try {
                api.logout(token)
            } catch (error: AuthException) {
                mutableState.value = mutableState.value.copy(problem = AuthProblem.LogoutUnconfirmed)
            }
        }
    }

    // A profile that must change its password gets InvalidRequest. When the request reports
    // Expired, the profile is fetched again and saved if it changed, and Unavailable is returned
    // as a failure instead of being thrown.
    private suspend fun <T> requestWithAccess(
        initial: TokenPair,
        request: suspend (String) -> T,
    ): Result<T> {
        if (initial.profile.mustChangePassword) throw AuthException(AuthProblem.InvalidRequest)
        try {
            return Result.success(request(initial.accessToken))
        } catch (error: AuthException) {
            if (error.problem != AuthProblem.Expired) throw error
        }
        val fresh = api.me(initial.accessToken)
        if (fresh != initial.profile) saveProfile(initial, fresh)
        return Result.failure(AuthException(AuthProblem.Unavailable))
    }

    // Fetches the profile, and after an Expired answer forces one refresh and fetches again.
    private suspend fun loadProfile() {
        if (record == null) return
        var current = access()
        val profile = try {
            api.me(current.accessToken)
        } catch (error: AuthException) {
            if (error.problem != AuthProblem.Expired) throw error
            current = access(force = true)
            api.me(current.accessToken)
        }
        saveProfile(current, profile)
    }

    private suspend fun saveProfile(current: TokenPair, profile: CourierProfile) {
        // A different account id behind the same tokens clears the session as if it had expired.
        if (profile.id != current.profile.id) {
            commit(null)
            signedOut(AuthProblem.Expired)
            throw AuthException(AuthProblem.Expired)
        }
        commit(StoredSession(current.withProfile(profile), retryAt = record?.retryAt ?: 0))
        showRecord(verified = true)
    }

    // Checks run in this order: an interrupted refresh, a past refresh deadline, a still-valid
    // token, and the rate-limit wait. Example: with accessExpiresAt at 1_000_000 and now at
    // 950_000, 950_000 + 60_000 is not below 1_000_000, so a refresh runs.
    private suspend fun access(force: Boolean = false): TokenPair {
        val current = record ?: throw AuthException(AuthProblem.Expired)
        // A refresh that never completed leaves the server-side token state unknown.
        if (current.refreshPending) {
            commit(null)
            signedOut(AuthProblem.RefreshUncertain)
            throw AuthException(AuthProblem.RefreshUncertain)
        }
        val refreshDeadline = minOf(current.pair.refreshExpiresAt, current.pair.sessionExpiresAt)
        if (now() >= refreshDeadline) throw AuthException(AuthProblem.Expired)
        if (!force && now() + 60_000 < current.pair.accessExpiresAt) return current.pair
        if (now() < current.retryAt) throw AuthException(AuthProblem.RateLimited)
        // The pending flag is persisted before the network call, so an interruption is detected at
        // the check above on the next access.
        commit(StoredSession(pair = current.pair, refreshPending = true))
        val refreshed = try {
            api.refresh(current.pair.refreshToken).also {
                validateFresh(it)
                // A refresh must rotate both tokens and keep the same account and session end;
                // anything else is treated as a failed refresh.
                if (it.profile.id != current.pair.profile.id ||
                    it.accessToken == current.pair.accessToken ||
                    it.refreshToken == current.pair.refreshToken ||
                    it.sessionExpiresAt != current.pair.sessionExpiresAt
                ) throw AuthException(AuthProblem.Unavailable)
            }
        } catch (error: AuthException) {
            if (error.problem == AuthProblem.RateLimited) {
                // Blocks refresh for one hour, for example now 10_000 gives retryAt 3_610_000.
                commit(StoredSession(current.pair, retryAt = now() + 3_600_000))
                throw error
            }
            // Only Expired and Disabled are reported as they are; any other failure may have
            // happened after the server rotated the tokens, so it is reported as RefreshUncertain.
            val safeProblem = when (error.problem) {
                AuthProblem.Expired, AuthProblem.Disabled -> error.problem
                else -> AuthProblem.RefreshUncertain
            }
            commit(null)
            signedOut(safeProblem)
            throw AuthException(safeProblem)
        }
        commit(StoredSession(refreshed))
        return refreshed
    }

    // Rejects a pair in which any of the three expiry times is already at or before now.
    private fun validateFresh(pair: TokenPair) {
        if (pair.accessExpiresAt <= now() ||
            pair.refreshExpiresAt <= now() ||
            pair.sessionExpiresAt <= now()
        ) throw AuthException(AuthProblem.Unavailable)
    }

    private suspend fun commit(value: StoredSession?) {
        withContext(Dispatchers.IO) { store.write(value) }
        record = value
    }

    // busy stays true here because operation's finally block clears it when the block ends.
    private fun showRecord(verified: Boolean, problem: AuthProblem? = null) {
        mutableState.value = AccountState(AccountPhase.SignedIn, record?.pair?.profile, true, verified, problem)
    }

    private fun signedOut(problem: AuthProblem? = null) {
        onSignedOut()
        mutableState.value = AccountState(phase = AccountPhase.SignedOut, busy = true, problem = problem)
    }

    private suspend fun operation(
        restoreOnly: Boolean = false,
        propagate: Boolean = false,
        block: suspend () -> Unit,
    ) = mutex.withLock {
        // Lets a repeated restore return without raising the busy flag.
        if (restoreOnly && restored) return@withLock
        // NonCancellable lets store writes and state updates finish once started. Cancellation
        // still propagates after the finally block clears busy.
        withContext(NonCancellable) {
            mutableState.value = mutableState.value.copy(busy = true, problem = null)
            try {
                block()
            } catch (error: CancellationException) {
                throw error
            } catch (error: AuthException) {
                handleFailure(error, propagate)
            } finally {
                mutableState.value = mutableState.value.copy(busy = false)
            }
        }
    }

    // Expired and Disabled clear the stored session. If that clearing write fails, the record is
    // kept and Storage is reported instead of the original problem. Any other problem keeps the
    // session, and the phase then reflects whether a record remains.
    private suspend fun handleFailure(error: AuthException, propagate: Boolean) {
        when (error.problem) {
            AuthProblem.Expired, AuthProblem.Disabled -> if (record != null) {
                try {
                    commit(null)
                } catch (storage: AuthException) {
                    mutableState.value = mutableState.value.copy(
                        verified = false,
                        problem = AuthProblem.Storage,
                    )
                    if (propagate) throw AuthException(AuthProblem.Storage)
                    return
                }
                signedOut(error.problem)
            }
            else -> Unit
        }
        mutableState.value = mutableState.value.copy(
            phase = if (record == null) AccountPhase.SignedOut else AccountPhase.SignedIn,
            verified = false,
            problem = error.problem,
        )
        if (propagate) throw error
    }
}
