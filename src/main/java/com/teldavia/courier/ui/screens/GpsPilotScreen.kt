/*
 * Decides whether an account sees the GPS pilot workspace and then renders it: a loop runs while
 * the screen is resumed, fills a GpsProfile and a failure flag, and the gate shows a spinner or a
 * retry button until a profile arrives. Once one is loaded, the gate returns false when the
 * account is neither enrolled nor in the program, and otherwise hands the profile to
 * GpsPilotScreen. GpsPilotScreen wires tabs, chat polling, the tracking dock and the conduct and
 * survey flows. GpsDocuments is a bottom sheet for exports, privacy notice, support email and
 * withdrawal. A shared version counter is the single refresh path: bumping it restarts the load
 * and is also passed down as the earnings reload version.
 */
package com.teldavia.courier.ui.screens

import android.app.Application
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.PrivacyTip
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import androidx.lifecycle.viewmodel.compose.viewModel
import com.teldavia.courier.R
import com.teldavia.courier.business.GpsProfile
import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.business.PayoutPage
import com.teldavia.courier.chat.ChatScreen
import com.teldavia.courier.chat.ChatStore
import com.teldavia.courier.chat.ChatViewModel
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.ThemeMode
import com.teldavia.courier.push.NativePush
import com.teldavia.courier.tracking.PhoneTracking
import com.teldavia.courier.tracking.TrackingActions
import com.teldavia.courier.tracking.GpsShiftDetails
import com.teldavia.courier.ui.AccountContainer
import kotlinx.coroutines.launch

// Returns false when the account is neither enrolled nor part of the GPS program.
@Composable
fun gpsPilotGate(accountId: String, appearance: CourierUiState, onTheme: (ThemeMode) -> Unit, onAccount: () -> Unit, notificationOpen: Int = 0, notificationChat: Boolean = false): Boolean {
    val context = LocalContext.current
    // Built from the application context and remembered without keys, so the same repository is
    // kept when accountId changes.
    val repository = remember { AccountContainer.repository(context.applicationContext as Application) }
    val api = remember { HttpOperationsApi() }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on accountId, so switching accounts drops the old profile and failure flag and shows
    // the loading column until the loop fills them again.
    val profile = remember(accountId) { mutableStateOf<GpsProfile?>(null) }
    val failed = remember(accountId) { mutableStateOf(false) }
    // Not keyed on accountId; each increment is a new key for the LaunchedEffect below, which
    // cancels the running load and starts a fresh one.
    val version = remember { mutableIntStateOf(0) }
    val tab = rememberSaveable(accountId) { mutableStateOf(WorkTab.Home) }
    // Starts at 20 and survives recreation; each load-more adds 20 up to a cap of 1200, so 20, 40,
    // … 1180, 1200, then stays at 1200.
    val historyLimit = rememberSaveable(accountId) { mutableIntStateOf(20) }
    // Handed to the loop and compared with requestedLimit below, so the screen can tell whether
    // history for the current limit has arrived.
    val historyReady = remember(accountId) { mutableIntStateOf(0) }
    // Zero outside the Earnings tab, so growing the limit elsewhere does not restart loading;
    // opening Earnings changes the key from 0 to, say, 20 and restarts it.
    val requestedLimit = if (tab.value == WorkTab.Earnings) historyLimit.intValue else 0
    // repeatOnLifecycle runs the loop only while RESUMED, cancelling it on pause and starting it
    // again on resume; any key change restarts the whole effect.
    LaunchedEffect(accountId, lifecycle, version.intValue, requestedLimit) { lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { GpsPilotGateLoop(repository, accountId, requestedLimit, api, profile, historyReady, failed)(this) } }
    val value = profile.value
    // Returns true while nothing is loaded, so the caller treats the account as handled and shows
    // this loading or retry screen instead.
    if (value == null) {
        Column(Modifier.fillMaxSize().safeDrawingPadding().padding(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
            // Retry only bumps version; the restarted loop is what replaces the error view.
            if (failed.value) { Text(stringResource(R.string.gps_load_error)); Button(onClick = { version.intValue += 1 }, modifier = Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.gps_refresh)) } } else CircularProgressIndicator()
            TextButton(onClick = onAccount, modifier = Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.auth_account)) }
        }
        return true
    }
    // An account with enrolled false but gpsProgram true still gets the screen, which then shows
    // the pending-agreement card on Home.
    if (!value.enrolled && !value.gpsProgram) return false
    // Passed as loadVersion so the earnings view sees each refresh as a new version.
    val changeVersion = version.intValue
    GpsPilotScreen(
        accountId, appearance, onTheme, value, failed.value, onAccount,
        { version.intValue += 1 }, notificationOpen, notificationChat,
        tab.value, { tab.value = it }, historyReady.intValue == requestedLimit,
        { historyLimit.intValue = minOf(historyLimit.intValue + 20, 1200) }, changeVersion,
    ) { limit -> repository.authorized(accountId) { token -> GpsPilotGatePayouts(api, limit)(token) } }
    return true
}

/**
 * Lays out the pilot workspace for a loaded profile. Tab state and refresh belong to the gate;
 * dialogs, sheet visibility and chat belong here.
 */
@Composable
private fun GpsPilotScreen(accountId: String, appearance: CourierUiState, onTheme: (ThemeMode) -> Unit, profile: GpsProfile, refreshFailed: Boolean, onAccount: () -> Unit, refresh: () -> Unit, notificationOpen: Int, notificationChat: Boolean, tab: WorkTab, selectTab: (WorkTab) -> Unit, historyLoaded: Boolean, loadMoreHistory: () -> Unit, loadVersion: Int, loadHistory: suspend (Int) -> PayoutPage) {
    val context = LocalContext.current
    val repository = remember { AccountContainer.repository(context.applicationContext as Application) }
    val showSettings = rememberSaveable(accountId) { mutableStateOf(false) }
    val showSurvey = rememberSaveable(accountId) { mutableStateOf(false) }
    val messages = remember(accountId) { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    val chatOpen = tab == WorkTab.Chat
    // The key includes ChatStore.generation, so when it changes viewModel returns a new
    // ChatViewModel instead of the stored one.
    val chatVersion = "chat:$accountId:${ChatStore.generation}"
    val factory = viewModelFactory { initializer { ChatViewModel(context.applicationContext as Application, accountId) } }
    val chat: ChatViewModel? = viewModel<ChatViewModel>(key = chatVersion, factory = factory)
    val chatState = chat?.state?.collectAsStateWithLifecycle()?.value
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Restarting on chatOpen hands gpsPilotPoll the current open state; polling stops while the
    // screen is not resumed.
    LaunchedEffect(lifecycle, chat, chatOpen) {
        if (chat != null) {
            lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                gpsPilotPoll(chat, chatOpen)
            }
        }
    }
    // Runs once per account.
    LaunchedEffect(accountId) { NativePush.enqueue(context, accountId) }
    // Reacts only to a changed, positive notificationOpen; it falls back to Home when chat is not
    // wanted or there is no chat.
    LaunchedEffect(notificationOpen) {
        if (notificationOpen > 0) {
            selectTab(if (notificationChat && chat != null) WorkTab.Chat else WorkTab.Home)
        }
    }
    val phoneState by PhoneTracking.state.collectAsStateWithLifecycle()
    val conductVersion = profile.conductVersion
    // Conduct acceptance is required when not yet accepted and recording is enabled or the account
    // is not enrolled; accepted=false, recordingEnabled=false, enrolled=true gives false.
    val conductRequired = profile.conductAccepted.not() && (profile.recordingEnabled || profile.enrolled.not())
    // && binds tighter than ||, so the last clause means a latest shift exists and has no endedAt.
    val shiftBusy = phoneState.recording || phoneState.starting || phoneState.awaitingStop || profile.latestShift?.endedAt == null && profile.latestShift != null
    // The initial value is computed once per account and conduct version, so the rules open by
    // themselves only when no shift is busy at that moment.
    val showConduct = rememberSaveable(accountId, conductVersion) {
        mutableStateOf(conductVersion != null && conductRequired && shiftBusy.not())
    }
    // Null means no chat badge at all, while 0 covers a chat whose state or summary is not yet
    // available.
    val unread = if (chat != null) chatState?.summary?.unread ?: 0 else null
    CourierWorkspace(
        tab, selectTab, false, unread, refresh,
        snackbarHost = { SnackbarHost(messages) },
        dock = {
            if (profile.enrolled) {
                WorkActionDock {
                    // Starting needs recording enabled, conduct accepted, no pending required
                    // survey and a successful last refresh.
                    val canStart = profile.recordingEnabled && profile.conductAccepted && !profile.signupSurveyRequired && !refreshFailed
                    TrackingActions(
                        accountId, true, canStart, profile.latestShift,
                        if (conductRequired && conductVersion != null) { { showConduct.value = true } } else null,
                        if (profile.signupSurveyRequired && profile.signupSurveyAvailable) { { showSurvey.value = true } } else null,
                    )
                }
            }
        },
    ) { padding ->
        val modifier = Modifier.fillMaxSize().padding(padding)
        when (tab) {
            WorkTab.Chat -> if (chat != null) ChatScreen(chat, modifier)
            // The trailing lambda opens the documents sheet.
            WorkTab.Settings -> CourierSettings(
                accountId, appearance, onTheme, onAccount, { gpsPilotSessions(repository, accountId) }, modifier,
                if (profile.signupSurveyAvailable) { { showSurvey.value = true } } else null,
            ) { showSettings.value = true }
            WorkTab.Earnings -> GpsEarnings(
                profile, refreshFailed, historyLoaded, loadMoreHistory, modifier, accountId, loadVersion, loadHistory,
                if (chat == null) null else { { selectTab(WorkTab.Chat) } },
            )
            // Unenrolled accounts only see the pending-agreement card; the support email is shown
            // there only when chat is absent.
            WorkTab.Home -> if (!profile.enrolled) {
                Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
                    if (refreshFailed) Text(stringResource(R.string.gps_load_error), color = MaterialTheme.colorScheme.error)
                    WorkCard(stringResource(R.string.work_shift)) {
                        Text(stringResource(R.string.gps_agreement_pending))
                        if (chat == null) SelectionContainer { Text(stringResource(R.string.gps_support_email)) }
                    }
                }
            } else {
                Column(modifier.verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    if (refreshFailed) Text(stringResource(R.string.gps_load_error), color = MaterialTheme.colorScheme.error)
                    // Recording is on but there are no conduct rules to accept.
                    if (conductVersion == null && profile.recordingEnabled) Text(stringResource(R.string.gps_conduct_unavailable))
                    if (!profile.approved) Text(stringResource(R.string.gps_test_only), color = MaterialTheme.colorScheme.error)
                    if (!profile.recordingEnabled) Text(stringResource(R.string.gps_not_active))
                    // "Off shift" is shown only when there is no latest shift and the phone is not
                    // recording, starting or awaiting a stop.
                    if (profile.latestShift == null && !phoneState.recording && !phoneState.starting && !phoneState.awaitingStop) {
                        Text(stringResource(R.string.work_off_shift), style = MaterialTheme.typography.headlineMedium)
                    } else {
                        Card(Modifier.fillMaxWidth()) {
                            Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                GpsShiftDetails(phoneState, profile.latestShift)
                            }
                        }
                    }
                    OutlinedButton({ selectTab(WorkTab.Earnings) }, Modifier.fillMaxWidth().heightIn(min = 48.dp)) { Text(stringResource(R.string.gps_history)) }
                }
            }
            // Hubs has no content in this workspace.
            WorkTab.Hubs -> Unit
        }
    }
    // The sheet shows only on the Settings tab; leaving the tab hides it without clearing
    // showSettings. Email support is offered only when chat is absent, and reading the rules swaps
    // the sheet for the conduct screen.
    GpsDocuments(
        accountId, profile, refresh,
        showSettings.value && tab == WorkTab.Settings,
        chat == null,
        { showSettings.value = false; showConduct.value = true }, { showSettings.value = false },
    )
    // Requires availability on every recomposition, and closing the survey triggers a refresh.
    if (showSurvey.value && profile.signupSurveyAvailable) {
        val api = remember { HttpOperationsApi() }
        SignupSurveyScreen(accountId,
            { repository.authorized(accountId) { gpsPilotSignupSurvey(api, it) } },
            { survey -> repository.authorized(accountId) { gpsPilotSaveSurvey(api, survey, it) } },
            profile.signupSurveyRequired) { showSurvey.value = false; refresh() }
    }
    if (showConduct.value && conductVersion != null) {
        // Read during composition because stringResource cannot be called from the callback.
        val surveyLabel = stringResource(R.string.survey_title)
        val openSurvey = stringResource(R.string.survey_open)
        GpsConductScreen(accountId, conductVersion, conductRequired, { showConduct.value = false }) {
            showConduct.value = false
            refresh()
            // profile here is the one captured before refresh, so a required survey opens directly
            // and an optional one is offered through a snackbar action.
            if (profile.signupSurveyRequired && profile.signupSurveyAvailable) {
                showSurvey.value = true
            } else if (profile.signupSurveyAvailable) {
                scope.launch {
                    if (messages.showSnackbar(surveyLabel, openSurvey) == SnackbarResult.ActionPerformed) showSurvey.value = true
                }
            }
        }
    }
}

/**
 * Settings bottom sheet for the agreement PDF, the privacy notice, support email and withdrawal.
 * It keeps its own working and failed flags, and the file pickers write their results through
 * coroutines in its scope.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GpsDocuments(accountId: String, profile: GpsProfile, refresh: () -> Unit, open: Boolean, emailSupport: Boolean, readRules: () -> Unit, dismiss: () -> Unit) {
    val context = LocalContext.current
    val repository = remember { AccountContainer.repository(context.applicationContext as Application) }
    val api = remember { HttpOperationsApi() }
    val scope = rememberCoroutineScope()
    // failed, working and downloaded are not keyed on open, so they persist between openings;
    // saved and confirmWithdraw reset whenever open changes.
    val failed = remember { mutableStateOf(false) }
    val working = remember { mutableStateOf(false) }
    val downloaded = remember { mutableStateOf(false) }
    val saved = remember(open) { mutableStateOf(false) }
    val confirmWithdraw = remember(open) { mutableStateOf(false) }
    // Both launchers are registered before the early return so they are registered on every
    // composition, even while the sheet is closed.
    val createNotice = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null) scope.launch { gpsDocumentsSaveNotice(context, uri, saved, failed) }
    }
    val createDocument = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/pdf")) { uri ->
        if (uri != null) scope.launch { gpsDocumentsExport(repository, accountId, working, failed, downloaded, api, context, uri) }
    }
    if (!open) return
    ModalBottomSheet(dismiss) {
        Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()).padding(bottom = 12.dp)) {
            Text(stringResource(R.string.gps_pilot_settings), Modifier.padding(horizontal = 16.dp, vertical = 12.dp), style = MaterialTheme.typography.titleLarge)
            if (profile.enrolled) {
                // Clears the previous "saved" message before the picker opens; the export runs
                // only if the user picks a location.
                PreferenceRow(Icons.Outlined.Download, stringResource(R.string.gps_download_agreement), enabled = !working.value, onClick = {
                    downloaded.value = false
                    createDocument.launch("gps-trial-agreement.pdf")
                })
                if (downloaded.value) Text(stringResource(R.string.gps_document_saved), Modifier.padding(start = 52.dp))
                HorizontalDivider(Modifier.padding(start = 52.dp))
            }
            if (profile.conductVersion != null) {
                PreferenceRow(Icons.Outlined.PrivacyTip, stringResource(R.string.gps_conduct_title), onClick = readRules)
                HorizontalDivider(Modifier.padding(start = 52.dp))
            }
            val policy = stringResource(R.string.gps_privacy)
            // Both flags are cleared before the picker, so a stale error or success line does not
            // linger.
            PreferenceRow(Icons.Outlined.PrivacyTip, policy, enabled = !working.value, onClick = {
                scope.launch {
                    saved.value = false
                    failed.value = false
                    createNotice.launch("courier-privacy-notice.pdf")
                }
            })
            if (saved.value) Text(stringResource(R.string.gps_notice_saved), Modifier.padding(start = 52.dp))
            if (emailSupport) {
                val support = stringResource(R.string.gps_support_email)
                HorizontalDivider(Modifier.padding(start = 52.dp))
                // With no app able to handle mailto, the failure shows as the sheet's generic
                // error line.
                PreferenceRow(Icons.Outlined.Email, support, onClick = {
                    try { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$support"))) } catch (_: ActivityNotFoundException) { failed.value = true }
                })
            }
            // Withdrawal is offered only to enrolled accounts with recording enabled.
            if (profile.enrolled && profile.recordingEnabled) {
                HorizontalDivider(Modifier.padding(start = 52.dp))
                val withdraw = stringResource(R.string.gps_withdraw)
                PreferenceRow(Icons.AutoMirrored.Filled.ExitToApp, withdraw, enabled = !working.value, onClick = { confirmWithdraw.value = true })
            }
            if (working.value) LinearProgressIndicator(Modifier.fillMaxWidth())
            if (failed.value) Text(stringResource(R.string.gps_load_error), Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error)
        }
    }
    // Confirming stops phone tracking locally before withdrawGpsThenRefresh runs with the working
    // and failed flags.
    if (confirmWithdraw.value) AlertDialog(
        onDismissRequest = { confirmWithdraw.value = false },
        confirmButton = { TextButton(onClick = {
            confirmWithdraw.value = false
            PhoneTracking.stop(context)
            scope.launch { withdrawGpsThenRefresh(repository, accountId, refresh, working, failed, api) }
        }) { Text(stringResource(R.string.gps_withdraw)) } },
        dismissButton = { TextButton(onClick = { confirmWithdraw.value = false }) { Text(stringResource(R.string.auth_cancel)) } },
        title = { Text(stringResource(R.string.gps_withdraw)) },
        text = { Text(stringResource(R.string.gps_withdraw_confirm)) },
    )
}
