/*
 * Tests CourierApp driven by CourierViewModel under Robolectric, with no server involved. start
 * gets the model from the activity's ViewModelProvider, composes it through PreviewApp and waits
 * for loading to end. restarted builds a second model on the same application with an empty
 * SavedStateHandle, to show what is read back from storage. Tests press tagged nodes and wait
 * through until, which idles the main looper on each check.
 */
package com.teldavia.courier.ui

import android.Manifest
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.compose.setContent
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.hasTestTag
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModelProvider
import com.teldavia.courier.model.AppTab
import com.teldavia.courier.model.CourierAction
import com.teldavia.courier.model.CourierMessage
import com.teldavia.courier.model.PhotoAngle
import com.teldavia.courier.model.ThemeMode
import com.teldavia.courier.ui.screens.formatGbp
import com.teldavia.courier.ui.theme.PixelCourierTheme
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CourierPreviewAppTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * All tests compose into this one activity.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    // The app's language is process-wide state that outlives the test.
    @After fun followTheSystemLanguage() = AppCompatDelegate.setApplicationLocales(LocaleListCompat.getEmptyLocaleList())

    @Composable
    private fun PreviewApp(model: CourierViewModel) {
        val state by model.state.collectAsState()
        // Wires the model's state and handlers into CourierApp.
        CourierApp(state, model::dispatch, model::captureStarted, model::captureFailed, model::savePhoto, model::setTheme)
    }

    /**
     * Waits up to 10 seconds, idling the main looper before each check so the model's coroutines
     * can run.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(10_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun start(): CourierViewModel {
        val model = ViewModelProvider(activity)[CourierViewModel::class.java]
        activity.setContent { PixelCourierTheme { PreviewApp(model) } }
        until { !model.state.value.loading }
        return model
    }

    /**
     * A separate model that shares no memory with the first, so its state reflects only what was
     * persisted.
     */
    private fun restarted() = CourierViewModel(activity.application, SavedStateHandle()).also { model ->
        until { !model.state.value.loading }
    }

    /**
     * Waits for an enabled shutter, presses it, and then waits for done and for busy to clear.
     */
    private fun shoot(model: CourierViewModel, done: () -> Boolean) {
        until { compose.onAllNodes(hasTestTag("camera-shutter") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("camera-shutter").performClick()
        until { done() && !model.state.value.busy }
    }

    @Test
    fun inspectionPhotosAreTakenInOrderRetakenReviewedAndFoundAfterARestart() {
        shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
        val model = start()
        compose.onNodeWithTag("start-shift").performClick()
        compose.onNodeWithTag("continue-photos").performClick()
        // Photos are shot in entry order. Each angle's camera screen must be showing, and after
        // each shot the map must grow by one.
        PhotoAngle.entries.forEachIndexed { index, angle ->
            compose.onNodeWithTag("camera-angle-${angle.name}").assertIsDisplayed()
            shoot(model) { model.state.value.photoPaths.size == index + 1 }
        }
        compose.onNodeWithTag("save-inspection").assertIsDisplayed()
        // The front path is kept so the test can check that the retake replaces it.
        val front = model.state.value.photoPaths.getValue(PhotoAngle.Front)

        // Opens the front photo's review and retakes it. The retake must give the photo a new path
        // and return to the pager.
        compose.onNodeWithTag("photo-Front").performClick()
        compose.onNodeWithTag("retake-photo").performClick()
        shoot(model) { model.state.value.photoPaths[PhotoAngle.Front] != front }
        compose.onNodeWithTag("photo-pager").assertIsDisplayed()
        compose.onNodeWithTag("next-photo").performClick()
        until { model.state.value.reviewAngle == PhotoAngle.Back }
        val photos = model.state.value.photoPaths
        assertNotEquals(front, photos[PhotoAngle.Front])
        assertEquals(PhotoAngle.entries.toSet(), photos.keys)

        // A restarted model finds the same photo paths.
        assertEquals(photos, restarted().state.value.photoPaths)
        // Overwriting the front photo with one byte damages it. The next restart must report
        // DamagedPhotos and drop only that angle.
        File(photos.getValue(PhotoAngle.Front)).writeBytes(byteArrayOf(1))
        val damaged = restarted().state.value
        assertEquals(CourierMessage.DamagedPhotos, damaged.message)
        assertEquals(photos - PhotoAngle.Front, damaged.photoPaths)
    }

    @Test
    fun dashboardEndsWithTheServerMessageAndStartOpensTheInspection() {
        val model = start()
        // Ending the shift here only sets the ServerUnavailable message.
        compose.onNodeWithTag("end-shift").performClick()
        assertEquals(CourierMessage.ServerUnavailable, model.state.value.message)
        model.dispatch(CourierAction.SelectTab(AppTab.Earnings))
        // The earnings tab shows the model's available payout as formatted by formatGbp.
        compose.onNodeWithText(formatGbp(model.state.value.availablePayoutPence)).assertIsDisplayed()
        model.dispatch(CourierAction.SelectTab(AppTab.Home))
        compose.onNodeWithTag("start-shift").performClick()
        compose.onNodeWithTag("continue-photos").assertIsDisplayed()
    }

    @Test
    fun settingsKeepTheThemeAndApplyTheLanguage() {
        start()
        compose.onNodeWithTag("nav-Settings").performClick()
        compose.onNodeWithTag("theme-picker").performClick()
        compose.onNodeWithTag("option-Dark").performClick()
        // The dark theme choice is persisted, so a fresh model reads it back.
        assertEquals(ThemeMode.Dark, restarted().state.value.themeMode)
        compose.onNodeWithTag("language-picker").performClick()
        compose.onNodeWithTag("option-es").performClick()
        // Choosing es must make the app-wide locales exactly es.
        until { AppCompatDelegate.getApplicationLocales().toLanguageTags() == "es" }
    }
}
