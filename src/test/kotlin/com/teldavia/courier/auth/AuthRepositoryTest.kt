/*
 * Checks AuthRepository's sign-in, restore, refresh, password change and sign-out against a
 * StubServer, building every repository through AccountContainer. Each test sets courier.server
 * before any repository exists, and forget clears the container's single instance so each
 * repository() call acts like a new process reading the same SecureSessionStore. Tests edit the
 * stored pair with rewrite or make one server path fail with failNext before restoring, then
 * assert on the state flow, the store, the chat folder and what the server reports.
 */
package com.teldavia.courier.auth

import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.push.NativePush
import com.teldavia.courier.ui.AccountContainer
import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stub.server.StubServer
import stub.server.StubServer.Companion.COURIER_EMAIL
import stub.server.StubServer.Companion.COURIER_PASSWORD

/** AuthRepository as the app's AccountContainer builds it, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Lazy so they are built after Robolectric provides the application; this store lets tests
     * read and rewrite what the repository persisted.
     */
    private val store by lazy { SecureSessionStore(app) }
    /**
     * The chat folder that sign-out and a profile from another account must delete.
     */
    private val chat by lazy { File(app.noBackupFilesDir, "courier-chat") }
    /**
     * The id the stub server gave the seeded courier, compared against the signed-in profile.
     */
    private val id by lazy { server.accountId(COURIER_EMAIL) }

    @Before fun start() { System.setProperty("courier.server", server.start()) }

    /**
     * forget runs first so the next test cannot pick up this test's repository; clearing the
     * property leaves no address behind.
     */
    @After fun stop() { forget(); server.stop(); System.clearProperty("courier.server") }

    // The container keeps one repository per process: forgetting it stands for a new process.
    private fun forget() = AccountContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    /**
     * forget() returns Unit, so let only orders the clear before AccountContainer builds a new
     * repository.
     */
    private fun repository() = forget().let { AccountContainer.repository(app) }

    /**
     * Builds a fresh repository, logs in with it and returns it for further calls.
     */
    private suspend fun signedIn(email: String = COURIER_EMAIL, password: String = COURIER_PASSWORD) =
        repository().also { it.login(email, password) }

    /** Rewrites the stored pair, as if time had passed or another account's profile were cached. */
    private fun rewrite(change: (TokenPair) -> TokenPair) = store.read()!!.let { store.write(it.copy(pair = change(it.pair))) }

    @Test
    fun signIn() = runBlocking {
        val repository = repository()
        // A wrong password leaves the phase SignedOut with InvalidCredentials as the problem.
        repository.login(COURIER_EMAIL, "wrong-password")
        assertEquals(AccountPhase.SignedOut, repository.state.value.phase)
        assertEquals(AuthProblem.InvalidCredentials, repository.state.value.problem)
        // The padded email still signs in, and the profile holds the plain address, so the
        // repository trims it.
        repository.login(" $COURIER_EMAIL ", COURIER_PASSWORD)
        val state = repository.state.value
        assertEquals(AccountPhase.SignedIn, state.phase)
        assertTrue(state.verified && !state.busy)
        assertEquals(CourierProfile(id, COURIER_EMAIL, false), state.profile)
        assertEquals(state.profile, store.read()!!.pair.profile)
    }

    @Test
    fun restoreRefreshesANearExpiryToken() = runBlocking {
        signedIn()
        // An access expiry 30 seconds away makes the token near expiry, which restore must refresh
        // before use.
        rewrite { it.copy(accessExpiresAt = System.currentTimeMillis() + 30_000) }
        val before = store.read()!!.pair
        val restored = repository()
        // A repository built over a stored session starts in Restoring until restore() runs.
        assertEquals(AccountPhase.Restoring, restored.state.value.phase)
        restored.restore()
        assertTrue(restored.state.value.verified)
        assertEquals(before.profile, restored.state.value.profile)
        // POST refresh rotated both tokens, kept the account and the session expiry.
        val after = store.read()!!
        assertNotEquals(before.accessToken, after.pair.accessToken)
        assertNotEquals(before.refreshToken, after.pair.refreshToken)
        assertEquals(before.sessionExpiresAt, after.pair.sessionExpiresAt)
        assertFalse(after.refreshPending)
        // One listed session shows the refresh rotated the existing session rather than opening
        // another.
        assertEquals(1, restored.sessions(id).size)
    }

    @Test
    fun restoreShowsTheCachedSessionAndReloadVerifiesIt() = runBlocking {
        signedIn()
        // The next profile request answers 503, so restore cannot verify and keeps the cached
        // profile.
        server.failNext("/v1/identity/courier/me", 503)
        val repository = repository()
        repository.restore()
        val cached = repository.state.value
        assertEquals(AccountPhase.SignedIn, cached.phase)
        assertEquals(COURIER_EMAIL, cached.profile?.email)
        assertFalse(cached.verified)
        assertEquals(AuthProblem.Unavailable, cached.problem)
        // reloadProfile asks again, the server now answers, and the Unavailable problem clears.
        repository.reloadProfile()
        assertTrue(repository.state.value.verified)
        assertNull(repository.state.value.problem)
    }

    @Test
    fun forcedPasswordChange() = runBlocking {
        // The stub server's second seeded courier signs in with mustChangePassword set.
        val repository = signedIn(StubServer.NEW_COURIER_EMAIL, StubServer.NEW_COURIER_PASSWORD)
        val newcomer = repository.state.value.profile!!
        assertTrue(newcomer.mustChangePassword)
        // Authorized requests are refused until the password is changed.
        assertEquals("InvalidRequest", runCatching { repository.sessions(newcomer.id) }.exceptionOrNull()?.message)
        // After the change the flag clears in both the state and the stored pair, and authorized
        // calls work again.
        repository.changePassword(StubServer.NEW_COURIER_PASSWORD, "a-new-password-42")
        assertEquals(AuthProblem.PasswordChanged, repository.state.value.problem)
        assertFalse(repository.state.value.profile!!.mustChangePassword)
        assertFalse(store.read()!!.pair.profile.mustChangePassword)
        assertEquals(1, repository.sessions(newcomer.id).size)
    }

    @Test
    fun signOut() = runBlocking {
        val repository = signedIn()
        val pair = store.read()!!.pair
        // Registers a push subscription with the current access token so logout has one to end.
        HttpOperationsApi().registerPush(pair.accessToken, NativePush.installation(app), "fid-1")
        chat.mkdirs()
        repository.logout()
        assertEquals(AccountPhase.SignedOut, repository.state.value.phase)
        assertNull(repository.state.value.problem)
        assertNull(store.read())
        // The hooks ran: the chat store is wiped and the push registration ended with the old token.
        assertFalse(chat.exists())
        assertEquals(emptyMap<String, String>(), server.pushSubscriptions(COURIER_EMAIL))
        // The server ended the session: its refresh token is refused.
        assertEquals("Expired", runCatching { HttpNativeAuthApi().refresh(pair.refreshToken) }.exceptionOrNull()?.message)
    }

    @Test
    fun refreshRateLimitWaitsAnHour() = runBlocking {
        signedIn()
        rewrite { it.copy(accessExpiresAt = System.currentTimeMillis() + 30_000) }
        val pair = store.read()!!.pair
        // The refresh that restore makes for the near-expiry token gets 429.
        server.failNext("/v1/identity/courier/refresh", 429)
        val repository = repository()
        repository.restore()
        assertEquals(AccountPhase.SignedIn, repository.state.value.phase)
        assertEquals(AuthProblem.RateLimited, repository.state.value.problem)
        val stored = store.read()!!
        assertEquals(pair, stored.pair)
        assertFalse(stored.refreshPending)
        // retryAt lies about an hour ahead: at least 3,500,000 ms, a little under the 3,600,000 ms
        // of an hour, leaving room for time spent in the test.
        assertTrue(stored.retryAt > System.currentTimeMillis() + 3_500_000)
        // No refresh is tried before retryAt, though the server would now answer.
        assertEquals("RateLimited", runCatching { repository.sessions(id) }.exceptionOrNull()?.message)
        // The pair is unchanged because no refresh was sent.
        assertEquals(pair, store.read()!!.pair)
    }

    @Test
    fun anotherAccountsProfileWipesTheSession() = runBlocking {
        signedIn()
        // A random UUID as the cached profile id makes the stored profile belong to an account
        // other than the token's.
        rewrite { it.withProfile(it.profile.copy(id = UUID.randomUUID().toString())) }
        chat.mkdirs()
        val repository = repository()
        // Restore sees the mismatch, signs out with Expired, drops the stored session and wipes
        // the chat folder.
        repository.restore()
        assertEquals(AccountPhase.SignedOut, repository.state.value.phase)
        assertEquals(AuthProblem.Expired, repository.state.value.problem)
        assertNull(store.read())
        assertFalse(chat.exists())
    }

    @Test
    fun aFailedStoreWriteRevokesTheNewSession() = runBlocking {
        // A directory where the store writes its temporary file makes every write fail.
        File(app.noBackupFilesDir, "courier-session.json.tmp").mkdirs()
        // The login succeeds on the server but its session cannot be saved, so the state ends
        // SignedOut with the Storage problem.
        val repository = signedIn()
        assertEquals(AccountPhase.SignedOut, repository.state.value.phase)
        assertEquals(AuthProblem.Storage, repository.state.value.problem)
        // The session the failed login opened is gone: only this one is listed.
        val other = HttpNativeAuthApi().login(COURIER_EMAIL, COURIER_PASSWORD)
        // A second login lists only its own session, so the repository revoked the one it could
        // not store.
        assertEquals(1, HttpNativeAuthApi().sessions(other.accessToken).size)
    }
}
