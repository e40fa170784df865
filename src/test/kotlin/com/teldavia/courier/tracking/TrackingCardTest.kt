/*
 * Checks the tracking card inside CourierWorkScreen, built on a WorkFixture after freshProcess has
 * reset the cached instances and WorkManager. The test grants the location and notification
 * permissions and composes the screen with a CourierWorkViewModel for the fixture's account. It
 * taps through consent first with GPS off and then with it on, finding each step by its string
 * resource. It ends by reading the Intent the card asked to start as a service.
 */
package com.teldavia.courier.tracking

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.teldavia.courier.R
import com.teldavia.courier.business.WorkFixture
import com.teldavia.courier.model.initialCourierUiState
import com.teldavia.courier.ui.CourierWorkViewModel
import com.teldavia.courier.ui.screens.CourierWorkScreen
import com.teldavia.courier.ui.theme.PixelCourierTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The tracking card as the signed-in work screen composes it, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class TrackingCardTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * freshProcess must run before WorkFixture is created, so the fixture is set up on a reset
     * container and a fresh test WorkManager.
     */
    private val fixture = run { freshProcess(RuntimeEnvironment.getApplication()); WorkFixture() }
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    @After fun close() = fixture.close()

    /**
     * Resolves the string resource, then waits up to 20 seconds for a node with that text to
     * exist, idling the main looper on each check. It returns that node.
     */
    private fun shown(id: Int) = activity.getString(id).let { text ->
        compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(text)
    }

    private fun tap(id: Int) = shown(id).performClick()

    @Test
    fun consentThenPermissionStartsTheServiceAndLocationOffIsShown() {
        shadowOf(fixture.app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION, POST_NOTIFICATIONS)
        val locations = shadowOf(fixture.app.getSystemService(LocationManager::class.java))
        // GPS is switched off first, so consent leads to the card's location-off state.
        locations.setProviderEnabled(GPS_PROVIDER, false)
        val model = CourierWorkViewModel(fixture.app, fixture.accountId)
        // modelOverride makes the screen use this model. The two empty lambdas are no-op
        // callbacks.
        activity.setContent { PixelCourierTheme { CourierWorkScreen(fixture.accountId, initialCourierUiState(), {}, {}, modelOverride = model) } }
        // With location off the card names the problem and offers the system's location settings.
        tap(R.string.tracking_start)
        tap(R.string.tracking_agree)
        shown(R.string.tracking_location_off); tap(R.string.tracking_settings)
        // The settings button must launch the system's location-source settings screen.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)
        locations.setProviderEnabled(GPS_PROVIDER, true)
        // With GPS now on, starting asks for consent again before it reaches the starting state.
        tap(R.string.tracking_start)
        shown(R.string.tracking_consent)
        tap(R.string.tracking_agree)
        shown(R.string.tracking_starting)
        // The started service Intent must carry the START action and the fixture's account id,
        // plus a consent extra.
        val start = shadowOf(fixture.app).nextStartedService
        assertEquals("com.teldavia.courier.tracking.START" to fixture.accountId, start.action to start.getStringExtra("account"))
        assertEquals("supply-pilot-v1", start.getStringExtra("consent"))
    }
}
