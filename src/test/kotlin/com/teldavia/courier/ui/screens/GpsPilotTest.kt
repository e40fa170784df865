package com.teldavia.courier.ui.screens

import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.teldavia.courier.R
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.business.SignupSurvey
import com.teldavia.courier.ui.AccountContainer
import java.io.File
import java.io.FileOutputStream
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

/** The GPS pilot's jobs, signed in as the seeded pilot through AccountContainer, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class GpsPilotTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var repository: AuthRepository
    private lateinit var id: String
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

    private fun <T> authorized(call: suspend (String) -> T) = runBlocking { repository.authorized(id, call) }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** The picked file, as the document provider hands it out (its own descriptor close needs java.io opened to Robolectric). */
    private fun picked(name: String) = File(app.cacheDir, name).let { file ->
        Uri.fromFile(file).also { shadowOf(app.contentResolver).registerOutputStreamSupplier(it) { FileOutputStream(file) } } to file
    }

    private fun waitFor(text: String) = compose.waitUntil(5_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun signupSurveyHoldsAMissingRequiredAnswerAndMergesAfterAConflict() {
        val required = mapOf(
            "pay_preference" to listOf("hourly"), "other_earnings" to listOf("no"), "deposit_willingness" to listOf("yes"),
            "charging_problem" to listOf("no"), "bag_interest" to listOf("very"), "working_time_factors" to listOf("pay"),
            "weekly_variation" to listOf("same"), "area_choice" to listOf("home"),
        )
        authorized { gpsPilotSaveSurvey(api, SignupSurvey(0, required), it) }
        var closed = false
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            SignupSurveyScreen(id, { authorized { gpsPilotSignupSurvey(api, it) } }, { survey -> authorized { gpsPilotSaveSurvey(api, survey, it) } }, true) { closed = true }
        }
        // Resumes at the one required question still missing, the last of twelve, alone on its page.
        waitFor(text(R.string.survey_area_move))
        compose.onNodeWithText(text(R.string.survey_position_required, 12, 12)).assertExists()
        compose.onNodeWithText(text(R.string.survey_area_choice)).assertDoesNotExist()
        compose.onNodeWithText(text(R.string.survey_finish)).assertIsNotEnabled()
        compose.onNodeWithText(app.resources.getStringArray(R.array.survey_move_options)[0]).performClick()
        // Another device saves first, so this save meets a stale revision.
        authorized { gpsPilotSaveSurvey(api, SignupSurvey(1, required + ("motivation" to listOf("Flexible hours"))), it) }
        compose.onNodeWithText(text(R.string.survey_save)).assertIsEnabled().performClick()
        waitFor(text(R.string.survey_conflict))
        assertFalse(closed)
        compose.onNodeWithText(text(R.string.survey_save)).performClick()
        compose.waitUntil(5_000) { closed }
        val saved = authorized { gpsPilotSignupSurvey(api, it) }
        assertEquals(listOf("demand"), saved.answers["area_move"])
        assertEquals(listOf("Flexible hours"), saved.answers["motivation"])
        assertFalse(authorized { api.gpsProfile(it) }.signupSurveyRequired)
    }

    @Test
    fun documentsSaveTheAgreementAndThePrivacyNoticeToPickedFiles() {
        val busy = mutableStateOf(false)
        val failed = mutableStateOf(false)
        val saved = mutableStateOf(false)
        val (agreementUri, agreement) = picked("gps-trial-agreement.pdf")
        runBlocking { gpsDocumentsExport(repository, id, busy, failed, saved, api, app, agreementUri) }
        assertTrue(saved.value && !failed.value && !busy.value)
        assertEquals("%PDF-", agreement.readBytes().copyOf(5).decodeToString())
        val (noticeUri, notice) = picked("courier-privacy-notice.pdf")
        runBlocking { gpsDocumentsSaveNotice(app, noticeUri, saved, failed) }
        assertArrayEquals(app.assets.open(BUNDLED_GPS_NOTICE_FILE).readBytes(), notice.readBytes())
    }

    @Test
    fun withdrawPostsThenRefreshes() {
        var refreshed = false
        val busy = mutableStateOf(false)
        val failed = mutableStateOf(false)
        runBlocking { withdrawGpsThenRefresh(repository, id, { refreshed = true }, busy, failed, api) }
        assertTrue(refreshed && !failed.value)
        val profile = authorized { api.gpsProfile(it) }
        assertTrue(!profile.enrolled && profile.gpsProgram)
    }
}
