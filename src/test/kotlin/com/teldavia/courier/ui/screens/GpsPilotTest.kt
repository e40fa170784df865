/*
 * Exercises the GPS pilot screens and their helper functions under Robolectric against a
 * StubServer that each test starts. Before each test the server address goes into the
 * courier.server system property, the AccountContainer singleton is reset by reflection, and the
 * seeded pilot signs in through the repository it then gives; afterwards the server stops and the
 * property is cleared. The authorized helper runs server calls through repository.authorized, and
 * one HttpOperationsApi both prepares server state and reads back what the UI saved. workspace
 * optionally makes the pilot ready, then composes gpsPilotGate on a new activity.
 */
package com.teldavia.courier.ui.screens

import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import com.teldavia.courier.R
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.business.SignupSurvey
import com.teldavia.courier.model.initialCourierUiState
import com.teldavia.courier.ui.AccountContainer
import java.io.File
import java.io.FileOutputStream
import java.text.DateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import stub.server.StubServer.Companion.GPS_EMAIL
import stub.server.StubServer.Companion.GPS_PASSWORD
import stub.server.addGpsShift
import stub.server.addPayouts

/** The GPS pilot's jobs, signed in as the seeded pilot through AccountContainer, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class GpsPilotTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var repository: AuthRepository
    private lateinit var id: String
    /**
     * Lazy, so it is first built inside a test, after signIn has set courier.server.
     */
    private val api by lazy { HttpOperationsApi() }

    @Before fun signIn() {
        System.setProperty("courier.server", server.start())
        // One repository per process; each test is a fresh process against its own server.
        AccountContainer::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        repository = AccountContainer.repository(app)
        id = server.accountId(GPS_EMAIL)
        runBlocking { repository.login(GPS_EMAIL, GPS_PASSWORD) }
    }

    @After fun stop() { server.stop(); System.clearProperty("courier.server") }

    /** Every answer needed before the first shift but area_move. */
    private val required = mapOf(
        "pay_preference" to listOf("hourly"), "other_earnings" to listOf("no"), "deposit_willingness" to listOf("yes"),
        "charging_problem" to listOf("no"), "bag_interest" to listOf("very"), "working_time_factors" to listOf("pay"),
        "weekly_variation" to listOf("same"), "area_choice" to listOf("home"),
    )

    /**
     * Runs call through repository.authorized for the pilot's account and blocks until it returns,
     * so tests can make suspend API calls inline.
     */
    private fun <T> authorized(call: suspend (String) -> T) = runBlocking { repository.authorized(id, call) }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** The picked file, as the document provider hands it out (its own descriptor close needs java.io opened to Robolectric). */
    private fun picked(name: String) = File(app.cacheDir, name).let { file ->
        Uri.fromFile(file).also { shadowOf(app.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) } } to file
    }

    /** The workspace as the work screen hands over to it, for a pilot with the rules accepted and the survey done. */
    private fun workspace(ready: Boolean = true) {
        // A ready pilot has accepted conduct version gps-conduct-v1 and saved survey revision 0
        // with every required answer, area_move as stay included.
        if (ready) authorized { api.acceptConduct(it, "gps-conduct-v1"); gpsPilotSaveSurvey(api, SignupSurvey(0, required + ("area_move" to listOf("stay"))), it) }
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { gpsPilotGate(id, initialCourierUiState(), {}, {}) }
    }

    /**
     * Polls up to 20 seconds for any node whose text contains the given text; substring matching
     * lets it find text inside formatted lines.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signupSurveyHoldsAMissingRequiredAnswerAndMergesAfterAConflict() {
        authorized { gpsPilotSaveSurvey(api, SignupSurvey(0, required), it) }
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            // Loading and saving go through authorized, and the close callback sets closed, so the
            // test can tell when a save has closed the screen.
            SignupSurveyScreen(id, { authorized { gpsPilotSignupSurvey(api, it) } }, { survey -> authorized { gpsPilotSaveSurvey(api, survey, it) } }, true) { closed = true }
        }
        // Resumes at the one required question still missing, the last of twelve, alone on its page.
        waitFor(text(R.string.survey_area_move))
        compose.onNodeWithText(text(R.string.survey_position_required, 12, 12)).assertExists()
        compose.onNodeWithText(text(R.string.survey_area_choice)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.survey_finish)).assertIsNotEnabled()
        // Picking the first of survey_move_options answers area_move; the server later holds
        // demand for it, so that option saves as demand.
        compose.onNodeWithText(app.resources.getStringArray(R.array.survey_move_options)[0]).performClick()
        // Another device saves first, so this save meets a stale revision.
        authorized { gpsPilotSaveSurvey(api, SignupSurvey(1, required + ("motivation" to listOf("Flexible hours"))), it) }
        compose.onNodeWithText(text(R.string.survey_save)).assertIsEnabled().performClick()
        waitFor(text(R.string.survey_conflict))
        assertFalse(closed)
        // The second save succeeds and closes the screen, and the stored answers keep the other
        // device's motivation next to this screen's area_move.
        compose.onNodeWithText(text(R.string.survey_save)).performClick()
        compose.waitUntil(5_000) { closed }
        val saved = authorized { gpsPilotSignupSurvey(api, it) }
        assertEquals(listOf("demand"), saved.answers["area_move"])
        assertEquals(listOf("Flexible hours"), saved.answers["motivation"])
        // With every required answer stored, the profile no longer asks for the signup survey.
        assertFalse(authorized { api.gpsProfile(it) }.signupSurveyRequired)
    }

    @Test
    fun documentsSaveTheAgreementAndThePrivacyNoticeToPickedFiles() {
        val busy = mutableStateOf(false)
        val failed = mutableStateOf(false)
        val saved = mutableStateOf(false)
        val (agreementUri, agreement) = picked("gps-trial-agreement.pdf")
        // The export writes the agreement to the picked Uri and reports through the three flags:
        // success means saved is set while failed and busy are clear.
        runBlocking { gpsDocumentsExport(repository, id, busy, failed, saved, api, app, agreementUri) }
        assertTrue(saved.value && !failed.value && !busy.value)
        assertEquals("%PDF-", agreement.readBytes().copyOf(5).decodeToString())
        val (noticeUri, notice) = picked("courier-privacy-notice.pdf")
        runBlocking { gpsDocumentsSaveNotice(app, noticeUri, saved, failed) }
        // The saved notice must equal the bundled asset byte for byte.
        assertArrayEquals(app.assets.open(BUNDLED_GPS_NOTICE_FILE).readBytes(), notice.readBytes())
        // Opening the notice shows the bundled copy through the app's file provider, so it needs no network.
        val shown = runBlocking { gpsPrivacyNoticeIntent(app) }.data!!
        // The provider Uri must give one row whose SIZE column equals the saved notice's length,
        // so the shown copy has the same size as the bundled bytes.
        app.contentResolver.query(shown, null, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            assertEquals(notice.length(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
    }

    @Test
    fun rulesOpenByThemselvesAndAcceptingThemOpensTheRequiredSurvey() {
        // Without conduct accepted the gate opens the rules by itself, and agree stays disabled
        // until the statement is clicked.
        workspace(ready = false)
        waitFor("rules of conduct")
        compose.onNodeWithText(text(R.string.gps_conduct_agree)).assertIsNotEnabled()
        compose.onNodeWithText(text(R.string.gps_conduct_statement)).performClick()
        compose.onNodeWithText(text(R.string.gps_conduct_agree)).performClick()
        waitFor(text(R.string.survey_required_intro))
        // Accepting must also be stored on the server, not only move the screen on.
        assertTrue(authorized { api.gpsProfile(it) }.conductAccepted)
    }

    @Test
    fun earningsGroupShiftsByDayAndPayoutsLoadMore() {
        val zone = ZoneId.systemDefault()
        val day = LocalDate.now(zone).minusDays(2)
        // Three shifts: 120 minutes on the day before day, then 90 and 60 minutes on day itself,
        // so day gets two entries under one heading.
        listOf(day.minusDays(1).atTime(10, 0) to 120L, day.atTime(9, 0) to 90L, day.atTime(14, 0) to 60L)
            .forEach { (start, minutes) -> server.addGpsShift(GPS_EMAIL, start.atZone(zone).toInstant(), minutes) }
        server.addPayouts(GPS_EMAIL, 60)
        val locale = app.resources.configuration.locales[0]
        // Builds a payout line for the date days days before now, in the locale's long date
        // format.
        val paid = { days: Long -> text(R.string.gps_payout_sent, DateFormat.getDateInstance(DateFormat.LONG, locale).format(Date(System.currentTimeMillis() - days * 86_400_000))) }
        workspace()
        waitFor(text(R.string.nav_earnings))
        compose.onNodeWithText(text(R.string.nav_earnings)).performClick()
        // One heading a local day, over that day's shifts; the accrued pay sums them (90 + 60 + 120 minutes at 40p an hour).
        val headings = DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)
        waitFor(headings.format(day))
        val shifts = compose.onNode(hasScrollToIndexAction())
        // At 40p an hour, 90 minutes is £0.60, 60 is £0.40 and 120 is £0.80, together £1.80;
        // scrolling to each text fails if it is not in the list.
        listOf("£1.80", "£0.40", "£0.60", headings.format(day.minusDays(1)), "£0.80").forEach { shifts.performScrollToNode(hasText(it)) }
        compose.onNodeWithText(text(R.string.gps_earnings_payouts)).performClick()
        waitFor(paid(4))
        // The payouts tab has its own scrollable list, so it is looked up again after the tab
        // switch.
        val list = compose.onNode(hasScrollToIndexAction())
        list.performScrollToNode(hasText(text(R.string.work_more)))
        compose.onNodeWithText(text(R.string.work_more)).performClick()
        // The second page (from offset 50) joins the first: the newest and the oldest added payouts are both listed.
        list.performScrollToNode(hasText(paid(69)))
        list.performScrollToNode(hasText(paid(10)))
        // Once the second page has loaded, More is gone, so no third page is offered.
        compose.onNodeWithText(text(R.string.work_more)).assertDoesNotExist()
    }

    @Test
    fun withdrawingFromTheSettingsSheetLeavesTheTrial() {
        workspace()
        waitFor(text(R.string.nav_settings))
        compose.onNodeWithText(text(R.string.nav_settings)).performClick()
        compose.onNodeWithText(text(R.string.gps_pilot_settings)).performClick()
        compose.onNodeWithText(text(R.string.gps_withdraw)).performClick()
        // Confirmed in the dialog: tracking stops, POST withdraw, then the profile is loaded again.
        compose.onAllNodes(hasText(text(R.string.gps_withdraw)) and hasClickAction()).onLast().performClick()
        compose.onNodeWithText(text(R.string.nav_home)).performClick()
        waitFor(text(R.string.gps_agreement_pending))
        // Afterwards the account is no longer enrolled but still in the GPS programme, and home
        // shows the agreement as pending.
        assertTrue(authorized { api.gpsProfile(it) }.let { !it.enrolled && it.gpsProgram })
    }
}
