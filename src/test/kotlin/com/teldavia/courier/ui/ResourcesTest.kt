/*
 * Checks under Robolectric that the app's resources resolve by the ids the code uses: a string and
 * the theme style map back to their entry names, the application's manifest theme is that style,
 * and the courier_preview flag is true. It then composes the inspection screen with the inspection
 * open and expects the bag-check title and its progress line, formatted for 0 of 4, to be on
 * screen.
 */
package com.teldavia.courier.ui

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.teldavia.courier.R
import com.teldavia.courier.model.initialCourierUiState
import com.teldavia.courier.ui.screens.InspectionScreen
import com.teldavia.courier.ui.theme.PixelCourierTheme
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun resourcesLoadUnderTheCommittedIds() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val res = activity.resources
        assertEquals("bag_check_title", res.getResourceEntryName(R.string.bag_check_title))
        assertEquals("Theme.PixelCourier", res.getResourceEntryName(R.style.Theme_PixelCourier))
        // applicationInfo.theme is the theme set on the application element of the merged
        // manifest, so this fails if the manifest names any other style.
        assertEquals(R.style.Theme_PixelCourier, activity.applicationInfo.theme)
        assertTrue(res.getBoolean(R.bool.courier_preview))
        activity.setContent {
            PixelCourierTheme { InspectionScreen(initialCourierUiState().copy(inspectionOpen = true), {}) }
        }
        compose.onNodeWithText(activity.getString(R.string.bag_check_title)).assertIsDisplayed()
        compose.onNodeWithText(activity.getString(R.string.bag_check_progress, 0, 4)).assertIsDisplayed()
    }
}
