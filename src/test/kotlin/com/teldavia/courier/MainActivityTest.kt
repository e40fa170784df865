/*
 * Drives the launched MainActivity end to end through Compose semantics under Robolectric. Each
 * test opens a WorkFixture, which starts a StubServer, points the app at it and, unless told not
 * to, signs the seeded courier in first. Every test launches the activity either bare or with an
 * Intent, taps nodes found by test tag or by text from the app's resources, then waits with
 * untilShown for a tag to appear. The empty compose rule attaches to whatever activity
 * ActivityScenario launches, so each test must launch before it looks up any node.
 */
package com.teldavia.courier

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import com.teldavia.courier.business.WorkFixture
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubServer

/** The app from its start: MainActivity and the stateful CourierApp against stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    /**
     * createEmptyComposeRule sets no content of its own; it finds the Compose hierarchy of the
     * activity that ActivityScenario launches inside the test.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private fun untilShown(tag: String) = untilShown(hasTestTag(tag))

    /**
     * Polls for up to 20 seconds until at least one node matches, so steps that wait on calls to
     * the stub server or on coroutines can finish; waitUntil throws when time runs out, failing
     * the test.
     */
    private fun untilShown(matcher: SemanticsMatcher) = compose.waitUntil(20_000) {
        compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()
    }

    /**
     * WorkFixture(signIn = false) leaves the app signed out, so it opens on the preview app and
     * the test signs in through Settings.
     */
    @Test
    fun signsInFromThePreviewAppAndReachesTheWorkScreen() = WorkFixture(signIn = false).use {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithTag("nav-Settings").performClick()
            compose.onNodeWithTag("open-sign-in").performClick()
            compose.onNodeWithTag("auth-email").performTextInput(StubServer.COURIER_EMAIL)
            compose.onNodeWithTag("auth-password").performTextInput(StubServer.COURIER_PASSWORD)
            compose.onNodeWithTag("auth-submit").performClick()
            // The work list only appears once the login against the stub server succeeds and the
            // signed-in app replaces the preview.
            untilShown("work-list")
        }
    }

    @Test
    fun aDepositReturnWhileSignedInOpensEarnings() = WorkFixture().use { fixture ->
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("pixelcourier://deposit-return"), fixture.app, MainActivity::class.java)
        // The VIEW intent with the custom scheme is the activity's starting intent, and the
        // fixture has already signed the courier in.
        ActivityScenario.launch<MainActivity>(link).use {
            untilShown("work-list")
            val open = fixture.app.getString(R.string.deposit_open)
            compose.waitUntil(20_000) {
                // performScrollToNode throws while nothing under the work list matches, so
                // runCatching turns each attempt into true or false for waitUntil; substring =
                // true lets the deposit_open text sit inside a longer label.
                runCatching { compose.onNodeWithTag("work-list").performScrollToNode(hasText(open, substring = true)) }.isSuccess
            }
        }
    }

    @Test
    fun aChatNotificationTapOpensTheChatTab() = WorkFixture().use { fixture ->
        val tap = Intent(fixture.app, MainActivity::class.java)
            .putExtra("notification_account", fixture.accountId).putExtra("notification_destination", "chat")
        // The extras name the signed-in account and the destination; with them the launch must
        // land on the chat screen rather than the work list.
        ActivityScenario.launch<MainActivity>(tap).use { untilShown("chat-screen") }
    }

    @Test
    fun cameraAccessGrantedOnTheCameraScreenAndRetryAfterAFailedCaptureLeaveTheShutterOn() = WorkFixture(signIn = false).use { fixture ->
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            untilShown("start-shift")
            compose.onNodeWithTag("start-shift").performClick()
            compose.onNodeWithTag("continue-photos").performClick()
            compose.onNodeWithText(fixture.app.getString(R.string.allow_camera)).performClick()
            // Robolectric shows no system dialog, so granting the permission on the shadow
            // application and replaying onRequestPermissionsResult with the last recorded request
            // code plays the user's answer.
            shadowOf(fixture.app).grantPermissions(Manifest.permission.CAMERA)
            scenario.onActivity { activity ->
                val request = shadowOf(activity).lastRequestedPermission
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PERMISSION_GRANTED))
            }
            // The matcher needs both the tag and the enabled state, so untilShown waits for the
            // shutter to become usable, not merely drawn.
            val shutter = hasTestTag("camera-shutter") and isEnabled()
            untilShown(shutter)
            // A file where the capture folder belongs makes the next capture fail at once.
            val blocker = File(fixture.app.cacheDir, "inspection-camera").apply { deleteRecursively(); writeText("") }
            // This capture fails because the file occupies the capture folder's place; the screen
            // then offers the retry text.
            compose.onNode(shutter).performClick()
            compose.onNodeWithText(fixture.app.getString(R.string.retry)).performClick()
            // Deleting the blocker before waiting lets the next capture succeed, and the wait
            // checks that retry left the shutter enabled.
            blocker.delete()
            untilShown(shutter)
            compose.onNode(shutter).performClick()
            // The test passes once a node tagged camera-angle-Back appears after the second
            // shutter press.
            untilShown(hasTestTag("camera-angle-Back"))
        }
    }
}
