/*
 * Tests AccountScreen's sign-in form under Robolectric against a StubServer. The test sets
 * courier.server and drops AccountContainer's cached repository, so that AuthViewModel gets one
 * for this server. It then composes the screen from the model's state and waits for SignedOut. It
 * submits an email alone, checks that the form refuses it without changing state, then adds the
 * password and waits for the signed-in account view.
 */
package com.teldavia.courier.ui

import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.teldavia.courier.R
import com.teldavia.courier.auth.AccountPhase
import com.teldavia.courier.auth.AccountState
import com.teldavia.courier.ui.screens.AccountScreen
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import stub.server.StubServer.Companion.COURIER_EMAIL
import stub.server.StubServer.Companion.COURIER_PASSWORD

@RunWith(RobolectricTestRunner::class)
class AccountScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    // AccountContainer keeps one repository per process; each test's app and server need their own.
    private fun forgetRepository() =
        AccountContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    // The view model's coroutines resume on the main looper, which Robolectric runs only when asked.
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Teardown forgets the repository too, so no later test reuses one tied to this stopped
     * server.
     */
    @After fun stop() { forgetRepository(); server.stop(); System.clearProperty("courier.server") }

    @Test
    fun theLoginFormSignsIn() {
        System.setProperty("courier.server", server.start())
        forgetRepository()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val auth = AuthViewModel(activity.application)
        activity.setContent {
            // The screen gets the model's current state and its handlers. The last two callbacks
            // are no-ops.
            AccountScreen(auth.state.collectAsState().value, auth::login, auth::logout, auth::reload, auth::changePassword, {}, {})
        }
        // Waits until the model has settled into SignedOut before typing anything.
        compose.waitUntil(5_000) { idle(); auth.state.value.phase == AccountPhase.SignedOut }
        compose.onNodeWithTag("auth-email").performTextInput(COURIER_EMAIL)
        compose.onNodeWithTag("auth-submit").performClick()
        // An empty password is refused by the form; nothing is sent.
        compose.onNodeWithText(activity.getString(R.string.auth_invalid_request)).assertIsDisplayed()
        // The model still holds the bare signed-out state, so the refusal came from the form
        // alone.
        assertEquals(AccountState(AccountPhase.SignedOut), auth.state.value)
        compose.onNodeWithTag("auth-password").performTextInput(COURIER_PASSWORD)
        compose.onNodeWithTag("auth-submit").performClick()
        // The account view appears once login completes. Idling on each check lets the model's
        // coroutines run meanwhile.
        compose.waitUntil(5_000) { idle(); compose.onAllNodesWithTag("account-email").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("account-email").assertTextEquals(COURIER_EMAIL)
        // After signing in, the account must be reported as verified.
        assertEquals(true, auth.state.value.verified)
    }
}
