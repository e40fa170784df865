/*
 * Checks the signed-in device list. A courier logs in through an AuthRepository backed by a
 * SecureSessionStore, a second login from a separate HttpNativeAuthApi adds another session, and
 * the stub server fails the first sessions request. NativeSessionsList must show its error, reload
 * from the refresh button, and then list this device first, labelled as current, above the other
 * Android session.
 */
package com.teldavia.courier.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.semantics.SemanticsProperties
import com.teldavia.courier.R
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.auth.HttpNativeAuthApi
import com.teldavia.courier.auth.SecureSessionStore
import java.time.Clock
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stub.server.StubServer
import stub.server.StubServer.Companion.COURIER_EMAIL
import stub.server.StubServer.Companion.COURIER_PASSWORD

@RunWith(RobolectricTestRunner::class)
class NativeSessionsListTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()

    @After fun stop() { server.stop(); System.clearProperty("courier.server") }

    @Test
    fun devicesListTheCurrentOneFirstAndRetryAfterAFailure() {
        System.setProperty("courier.server", server.start())
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val repository = AuthRepository(HttpNativeAuthApi(), SecureSessionStore(activity.application))
        val id = server.accountId(COURIER_EMAIL)
        runBlocking { repository.login(COURIER_EMAIL, COURIER_PASSWORD) }
        // Another device, seen more recently than this one, so the server lists it first.
        server.clock = Clock.offset(Clock.systemUTC(), Duration.ofHours(1))
        runBlocking { HttpNativeAuthApi().login(COURIER_EMAIL, COURIER_PASSWORD) }
        server.clock = Clock.systemUTC()
        // Only the next sessions request fails, so the first load shows the error and the retry
        // succeeds.
        server.failNext("/v1/identity/courier/sessions", 503)

        activity.setContent { NativeSessionsList(id) { repository.sessions(id) } }
        val error = activity.getString(R.string.parity_sessions_error)
        compose.waitUntil(5_000) { compose.onAllNodesWithText(error).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(activity.getString(R.string.work_refresh)).performClick()
        // Both entries mention Android, so two such nodes mean the retry has loaded.
        compose.waitUntil(5_000) { compose.onAllNodesWithText("Android", substring = true).fetchSemanticsNodes().size == 2 }
        val devices = compose.onAllNodesWithText("Android", substring = true).fetchSemanticsNodes()
            .map { it.config[SemanticsProperties.Text].joinToString() }
        // Though the server lists the other device first, the screen puts the current one first
        // with the parity_current_device label, and the other shows plain Android.
        assertEquals(listOf(activity.getString(R.string.parity_current_device, "Android"), "Android"), devices)
    }
}
