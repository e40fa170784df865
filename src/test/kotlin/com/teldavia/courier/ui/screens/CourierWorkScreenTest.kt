/*
 * Drives the signed-in courier work screen under Robolectric at a fixed phone size, with a
 * WorkFixture supplying the app, the account id and a stub server. Each test builds a
 * CourierWorkViewModel itself and hands it to the screen as modelOverride, so checks can read its
 * state directly while the UI is clicked. The helpers wait inside compose.waitUntil, running the
 * main looper on every poll, until a condition on model state or on the semantics tree holds. The
 * tests cover inspecting and uploading the bag before a shift, ending a shift through a failed and
 * then retried end, hub ordering by location, ledger paging and the deposit refresh.
 */
package com.teldavia.courier.ui.screens

import android.Manifest
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.teldavia.courier.R
import com.teldavia.courier.business.WorkFixture
import stub.server.addLedgerRows
import com.teldavia.courier.model.PhotoAngle
import com.teldavia.courier.model.initialCourierUiState
import com.teldavia.courier.ui.CourierWorkViewModel
import com.teldavia.courier.ui.theme.PixelCourierTheme
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stub.server.StubServer.Companion.COURIER_EMAIL

/** The signed-in work screen as composed for the seeded courier, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class CourierWorkScreenTest {
    /**
     * An empty rule, because each test sets content on its own Robolectric activity; the rule is
     * only used to find nodes and to wait.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val fixture = WorkFixture()
    private val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    /**
     * Passed to the screen as depositReturn; assigning intValue recomposes the screen with the new
     * value, which the last test uses to signal returns.
     */
    private val depositReturn = mutableIntStateOf(0)
    private lateinit var model: CourierWorkViewModel

    @After fun close() = fixture.close()

    /**
     * Each poll first runs the tasks queued on the main looper, so work posted there can progress
     * before the condition is read; waitUntil fails after 20 seconds.
     */
    private fun until(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun text(id: Int) = activity.getString(id)

    private fun show() {
        model = CourierWorkViewModel(fixture.app, fixture.accountId)
        activity.setContent {
            PixelCourierTheme {
                CourierWorkScreen(fixture.accountId, initialCourierUiState(), {}, {}, depositReturn = depositReturn.intValue, modelOverride = model)
            }
        }
        // The screen counts as ready once the model has a snapshot, the closing check has run and
        // nothing is busy, and the tests click only after that.
        until { model.state.value.snapshot != null && model.closing.value.checked && !model.state.value.busy }
    }

    private fun dock(label: Int) {
        // The dock button keeps one test tag while its label follows the work stage, so the wait
        // requires the expected label and the enabled state on the same node before clicking by
        // tag.
        until { compose.onAllNodes(hasTestTag("work-primary-action") and isEnabled() and hasText(text(label))).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("work-primary-action").performClick()
    }

    /**
     * Requiring a click action keeps a node that shows the same text but cannot be clicked from
     * matching.
     */
    private fun tab(label: Int) = compose.onNode(hasText(text(label)) and hasClickAction()).performClick()

    /**
     * taken reports how many photos the model holds; after each shutter click the loop waits until
     * that count is index + 1 (2 after the second angle) and the inspection is not busy, so angles
     * are shot one at a time in enum order.
     */
    private fun photos(taken: () -> Int) = PhotoAngle.entries.forEachIndexed { index, angle ->
        until { compose.onAllNodes(hasTestTag("camera-shutter") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithTag("camera-angle-${angle.name}").assertIsDisplayed()
        compose.onNodeWithTag("camera-shutter").performClick()
        until { taken() == index + 1 && !model.inspection.value.busy }
    }

    @Test
    fun bagPhotosFromTheDockUploadThenTheShiftStarts() {
        shadowOf(fixture.app).grantPermissions(Manifest.permission.CAMERA)
        show()
        dock(R.string.work_inspect)
        photos { model.state.value.draft?.photos?.photos?.size ?: 0 }
        compose.onNodeWithTag("save-inspection").performClick()
        dock(R.string.work_upload)
        // Uploading only queues the draft; the fixture then runs its workers, and dock waits until
        // the button reads Start.
        until { model.state.value.draft?.queued == true }
        fixture.runWorkers()
        dock(R.string.work_start)
        until { model.state.value.snapshot?.shift != null }
        compose.onNodeWithText(text(R.string.work_on_shift)).assertIsDisplayed()
        compose.onNodeWithTag("work-primary-action").assertTextEquals(text(R.string.work_end))
    }

    @Test
    fun endingTheShiftTakesClosingPhotosAndShowsThePendingEndUntilConfirmed() {
        shadowOf(fixture.app).grantPermissions(Manifest.permission.CAMERA)
        val shift = fixture.startShift()
        show()
        dock(R.string.work_end)
        photos { model.closing.value.selected?.photos?.photos?.size ?: 0 }
        // The server fails only the next end call for this shift with 503, so submitting leaves
        // the end pending: the model keeps the shift id in pendingEnd and the dock offers a retry.
        fixture.server.failNext("/v1/operations/shifts/$shift/end", 503)
        compose.onNodeWithTag("save-inspection").assertTextEquals(text(R.string.closing_submit)).performClick()
        until { model.state.value.pendingEnd == shift && !model.closing.value.busy }
        compose.onNodeWithText(text(R.string.work_pending_end)).assertIsDisplayed()
        dock(R.string.closing_retry)
        // The retry goes through because just one failure was queued, so pendingEnd clears and the
        // snapshot has no shift.
        until { model.state.value.pendingEnd == null && model.state.value.snapshot?.shift == null }
        compose.onNodeWithText(text(R.string.work_pending_end)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.work_off_shift)).assertIsDisplayed()
    }

    @Test
    fun hubsAreListedNearestFirstFromTheCoarseLocation() {
        shadowOf(fixture.app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(fixture.app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        show()
        tab(R.string.work_hubs)
        until { model.state.value.hubs.isNotEmpty() }
        // Reads the text of the first node containing Pixel Hub, in tree order, which is the order
        // the list shows.
        fun firstHub() = compose.onAllNodes(hasText("Pixel Hub", substring = true)).fetchSemanticsNodes()
            .first().config[SemanticsProperties.Text].first().text
        assertEquals("Pixel Hub Central", firstHub())
        compose.onNodeWithText(text(R.string.parity_nearby)).performClick()
        // Once the screen sorts hubs by distance from this simulated network fix, Pixel Hub North
        // must come first.
        locations.simulateLocation(Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = 51.5360
            longitude = -0.1030
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
        until { firstHub() == "Pixel Hub North" }
    }

    @Test
    fun earningsLoadMoreLedgerRows() {
        fixture.server.addLedgerRows(COURIER_EMAIL, 60)
        show()
        tab(R.string.nav_earnings)
        // The first page stops at 50 rows, so More is offered; the final total of 65 means the 60
        // added rows join 5 the account already had.
        until { model.state.value.history.size == 50 && !model.state.value.busy }
        compose.onNodeWithTag("work-list").performScrollToNode(hasText(text(R.string.work_more)))
        compose.onNodeWithText(text(R.string.work_more)).performClick()
        until { !model.state.value.moreHistory && !model.state.value.busy }
        // The second page brings the remaining 15, and with moreHistory false the More item
        // disappears.
        assertEquals(65, model.state.value.history.size)
        compose.onNodeWithText(text(R.string.work_more)).assertDoesNotExist()
    }

    @Test
    fun aDepositReturnOpensEarningsAndRefreshesTheDeposit() {
        show()
        // A first return value makes the model load deposits, which must then hold exactly one
        // order, still open.
        depositReturn.intValue = 1
        until { model.state.value.deposits?.orders?.singleOrNull()?.status == "open" }
        compose.onNodeWithTag("work-list").performScrollToNode(hasText(text(R.string.deposit_open), substring = true))
        fixture.server.markDepositPaid(fixture.server.depositOrderIds(COURIER_EMAIL).single())
        // The stub server now reports that order paid, and a changed depositReturn value must make
        // the model reload and show it paid.
        depositReturn.intValue = 2
        until { model.state.value.deposits?.orders?.single()?.status == "paid" }
        compose.onNodeWithTag("work-list").performScrollToNode(hasText(text(R.string.deposit_paid), substring = true))
    }
}
