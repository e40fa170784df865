/*
 * Renders a phone-tracking card in Compose from the shared PhoneTracking.state flow: either a
 * plain recording status or, in GPS-trial mode, shift details with duration and earnings.
 * TrackingActions chooses which controls appear from that state plus the latest shift: start,
 * stop, finish/recover, discard or settings. Starting goes through a consent dialog, a permission
 * request and a start call once the lifecycle is resumed. Recovery runs in the composition's
 * coroutine scope and flips local flags that disable buttons and reveal discard on failure.
 * GpsShiftDetails ticks a clock while recording and uses shiftDuration to format finished shifts.
 */
package com.teldavia.courier.tracking

import android.Manifest
import android.content.Context
import android.content.Intent
import android.icu.text.MeasureFormat
import android.icu.util.Measure
import android.icu.util.MeasureUnit
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.text.format.DateUtils
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.withResumed
import com.teldavia.courier.R
import com.teldavia.courier.business.GpsShift
import com.teldavia.courier.ui.screens.WorkShiftButton
import com.teldavia.courier.ui.screens.formatGbp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

/**
 * The card and TrackingActions each collect PhoneTracking.state on their own. In GPS-trial mode,
 * GpsShiftDetails replaces the status texts, while both modes share the same action controls.
 */
@Composable
fun TrackingCard(
    accountId: String,
    gpsTrial: Boolean = false,
    recordingEnabled: Boolean = true,
    latestShift: GpsShift? = null,
) {
    Card(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            val state by PhoneTracking.state.collectAsStateWithLifecycle()
            if (gpsTrial) {
                GpsShiftDetails(state, latestShift)
            } else {
                Text(stringResource(R.string.tracking_title), style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(
                        when {
                            // starting is checked before recording, so a state that reports both
                            // shows the starting text.
                            state.starting -> R.string.tracking_starting
                            state.recording -> R.string.tracking_recording
                            else -> R.string.tracking_off
                        },
                    ),
                    style = MaterialTheme.typography.bodyMedium,
                )
                if (state.recording) {
                    // A null lastFixElapsed is treated as no location fix received yet in this
                    // session.
                    Text(
                        stringResource(
                            if (state.lastFixElapsed == null) R.string.tracking_wait_fix else R.string.tracking_fix_received,
                        ),
                        style = MaterialTheme.typography.bodySmall,
                    )
                    // sent and pending are passed to tracking_counts as format arguments, in that
                    // order.
                    Text(
                        stringResource(R.string.tracking_counts, state.sent, state.pending),
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }
            TrackingActions(accountId, gpsTrial, recordingEnabled, latestShift)
        }
    }
}

/**
 * When readRules or completeSurvey is given, it replaces the start button as a prerequisite step,
 * and readRules wins if both are given. Only when both are null does the consent, permission and
 * start flow appear.
 */
@Composable
fun TrackingActions(
    accountId: String,
    gpsTrial: Boolean,
    recordingEnabled: Boolean,
    latestShift: GpsShift?,
    readRules: (() -> Unit)? = null,
    completeSurvey: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    val state by PhoneTracking.state.collectAsStateWithLifecycle()
    val scope = rememberCoroutineScope()
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var confirmStart by remember { mutableStateOf(false) }
    var confirmAbandon by remember { mutableStateOf(false) }
    var recovering by remember { mutableStateOf(false) }
    // The failure flag is kept as an explicit MutableState so the holder itself can be passed to
    // watchFailures, while this composable reads and writes it through the delegate below.
    val recoveryFailedState = remember { mutableStateOf(false) }
    var recoveryFailed by recoveryFailedState
    var launchStart by remember { mutableStateOf(false) }
    // The null check is needed because a null latestShift makes the endedAt comparison true. For
    // example, with no shift this yields false, and with a shift whose endedAt is null it yields
    // true.
    val shiftActive = latestShift?.endedAt == null && latestShift != null
    // The permission result map is ignored: the flag is set whatever was granted, and the start
    // proceeds through the effect below.
    val permissions = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        launchStart = true
    }
    // Keyed on launchStart so the effect re-runs when the permission callback sets it. The flag is
    // cleared inside withResumed, so start is called once per request even if the effect restarts.
    LaunchedEffect(launchStart, accountId) {
        if (launchStart) {
            // Tracking is only started once the lifecycle is resumed.
            lifecycle.withResumed {
                launchStart = false
                // The third argument is a fixed identifier that depends only on the trial mode.
                PhoneTracking.start(context, accountId, if (gpsTrial) "gps-trial-v1" else "supply-pilot-v1")
            }
        }
    }
    // watchFailures runs only while resumed. It is cancelled on pause and restarted on resume, and
    // each run receives the same failure-flag holder.
    LaunchedEffect(accountId, lifecycle) {
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            watchFailures(context, accountId, recoveryFailedState)
        }
    }
    // Shown for a failed recovery or any reported problem. If only recoveryFailed is set,
    // state.problem is null and the when falls through to the generic error text.
    if (recoveryFailed || state.problem != null) {
        Text(
            stringResource(
                when (state.problem) {
                    TrackingProblem.Permission -> R.string.tracking_permission
                    TrackingProblem.Notifications -> R.string.tracking_notifications
                    TrackingProblem.LocationOff -> R.string.tracking_location_off
                    // Interrupted and Pending share one message.
                    TrackingProblem.Interrupted, TrackingProblem.Pending -> R.string.tracking_pending
                    else -> R.string.tracking_error
                },
            ),
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
    // The idle branch, with neither recording nor starting. The start or prerequisite button is
    // hidden while a shift is open or a stop is awaited, because the finish/recover button covers
    // those cases.
    if (!state.recording && !state.starting) {
        if (!shiftActive && !state.awaitingStop) {
            if (readRules != null) {
                WorkShiftButton(readRules) { Text(stringResource(R.string.gps_read_conduct)) }
            } else if (completeSurvey != null) {
                WorkShiftButton(completeSurvey) { Text(stringResource(R.string.survey_before_shift)) }
            } else {
                // Disabled during a recovery and when recording is not enabled. Tapping only opens
                // the consent dialog; permissions are requested from that dialog.
                WorkShiftButton({ confirmStart = true }, enabled = !recovering && recordingEnabled) {
                    Text(
                        stringResource(
                            if (gpsTrial) R.string.gps_start_shift else R.string.tracking_start,
                        ),
                    )
                }
            }
        }
        // A Pending or Interrupted problem, or a failed recovery, shows this button even when no
        // shift is open. In that case it appears alongside the start button.
        if (shiftActive || state.awaitingStop || state.problem == TrackingProblem.Pending || state.problem == TrackingProblem.Interrupted || recoveryFailed) {
            OutlinedButton(
                onClick = {
                    recovering = true
                    scope.launch {
                        // Passes false as the third argument here; the discard dialog passes true.
                        // The latest shift id is passed when one exists.
                        try {
                            PhoneTracking.recover(context, accountId, false, latestShift?.id)
                            recoveryFailed = false
                        } catch (e: CancellationException) {
                            throw e
                        } catch (e: Exception) {
                            recoveryFailed = true
                        } finally {
                            recovering = false
                        }
                    }
                },
                enabled = !recovering,
                modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp),
            ) { Text(stringResource(if (gpsTrial) R.string.gps_finish_sync else R.string.tracking_recover)) }
            // Discard is offered only after a failed recovery, and it opens a confirmation dialog
            // instead of acting at once.
            if (recoveryFailed) {
                TextButton({ confirmAbandon = true }, modifier = Modifier.heightIn(min = 48.dp), enabled = !recovering) { Text(stringResource(R.string.tracking_discard)) }
            }
        }
        // For problems fixed in system settings: LocationOff opens location settings, and
        // Permission or Notifications open this app's details page.
        if (state.problem in setOf(TrackingProblem.Permission, TrackingProblem.Notifications, TrackingProblem.LocationOff)) {
            TextButton(
                onClick = {
                    context.startActivity(
                        if (state.problem == TrackingProblem.LocationOff) {
                            Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                        } else {
                            // A package-scheme URI built from this app's own package name targets
                            // its details page.
                            Intent(
                                Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", context.packageName, null),
                            )
                        },
                    )
                },
                modifier = Modifier.heightIn(min = 48.dp),
            ) { Text(stringResource(R.string.tracking_settings)) }
        }
    } else {
        // While recording or starting, only this button appears, and it calls stop directly
        // without confirmation.
        WorkShiftButton(
            onClick = { PhoneTracking.stop(context) },
        ) { Text(stringResource(if (gpsTrial) R.string.gps_end_shift else R.string.tracking_stop)) }
    }
    // The consent text is made vertically scrollable so long text stays reachable inside the
    // dialog.
    if (confirmStart) AlertDialog(
        onDismissRequest = { confirmStart = false },
        title = { Text(stringResource(if (gpsTrial) R.string.gps_start_shift else R.string.tracking_title)) },
        text = {
            Text(
                text = stringResource(if (gpsTrial) R.string.gps_trial_consent else R.string.tracking_consent),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            )
        },
        confirmButton = {
            TextButton({
                confirmStart = false
                // Requests fine and coarse location, plus POST_NOTIFICATIONS on API 33 (Tiramisu)
                // and later, where notifications need a runtime grant.
                permissions.launch(
                    buildList {
                        add(Manifest.permission.ACCESS_FINE_LOCATION)
                        add(Manifest.permission.ACCESS_COARSE_LOCATION)
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) add(Manifest.permission.POST_NOTIFICATIONS)
                    }.toTypedArray(),
                )
            }) { Text(stringResource(R.string.tracking_agree)) }
        },
        dismissButton = { TextButton({ confirmStart = false }) { Text(stringResource(R.string.close)) } },
    )
    // Confirming runs the same recovery path as the finish button, but with true as the third
    // argument, and it updates the same flags.
    if (confirmAbandon) AlertDialog(
        onDismissRequest = { confirmAbandon = false },
        text = { Text(stringResource(R.string.tracking_discard_confirm)) },
        confirmButton = {
            TextButton({
                confirmAbandon = false
                recovering = true
                scope.launch {
                    try {
                        PhoneTracking.recover(context, accountId, true, latestShift?.id)
                        recoveryFailed = false
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        recoveryFailed = true
                    } finally {
                        recovering = false
                    }
                }
            }) { Text(stringResource(R.string.tracking_discard)) }
        },
        dismissButton = { TextButton({ confirmAbandon = false }) { Text(stringResource(R.string.close)) } },
    )
}

@Composable
fun GpsShiftDetails(state: TrackingState, shift: GpsShift?) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // now is re-created whenever startedElapsed changes, so a new session begins from a fresh
    // elapsedRealtime reading. tickNow advances it only while recording and resumed.
    val nowState = remember(state.startedElapsed) { mutableLongStateOf(SystemClock.elapsedRealtime()) }
    val now by nowState
    LaunchedEffect(state.recording, state.startedElapsed, lifecycle) {
        if (state.recording) lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            tickNow(nowState)
        }
    }
    // While a session is live, only its own shift is shown.
    val shownShift = shift?.takeIf {
        // Nothing is shown while starting. While recording or awaiting a stop, the shift must
        // match sessionId; otherwise any shift passes. For example, recording with sessionId 7 and
        // a shift with id 6 gives null.
        !state.starting && (!(state.recording || state.awaitingStop) || it.id == state.sessionId)
    }
    val endedAt = shownShift?.endedAt
    // True for a shown shift with no endedAt. It keeps the current-shift title and selects the
    // stopped message below.
    val stopped = shownShift != null && endedAt == null
    Text(
        stringResource(
            if (state.recording || state.starting || state.awaitingStop || stopped) {
                R.string.gps_current_shift
            } else if (endedAt != null) {
                R.string.gps_last_shift
            } else {
                R.string.gps_your_shift
            },
        ),
        style = MaterialTheme.typography.titleMedium,
    )
    // Both branches give milliseconds. Example: startedElapsed 10000 and now 75000 give 65000 ms,
    // which becomes 65 s and is formatted as 01:05. For a finished shift, endedAt minus startedAt
    // is used instead.
    val elapsedMs = when {
        state.recording && state.startedElapsed != null -> now - state.startedElapsed
        endedAt != null && shownShift != null -> endedAt - shownShift.startedAt
        else -> null
    }
    if (elapsedMs != null || shownShift != null) {
        // Negative spans are clamped to 0 before converting to seconds. A shift with no endedAt
        // uses the clock-style format; a finished one uses shiftDuration.
        elapsedMs?.let { ShiftMetric(
            stringResource(R.string.gps_duration_label),
            if (endedAt == null) DateUtils.formatElapsedTime(it.coerceAtLeast(0L) / 1000) else shiftDuration(it.coerceAtLeast(0L) / 1000),
        ) }
        // Shown whenever a duration or a shift exists. Without a shift it falls back to the
        // pending-amount text; otherwise it formats the shift's earnedPence.
        ShiftMetric(
            stringResource(R.string.gps_earned_label),
            shownShift?.let { formatGbp(it.earnedPence) } ?: stringResource(R.string.gps_amount_pending),
        )
    }
    if (state.starting) {
        Text(stringResource(R.string.tracking_starting))
    } else if (state.recording) {
        // Passing now makes the signal status re-evaluate on each tick. The Missing signal is
        // drawn in the error colour.
        val signal = gpsSignal(state, now)
        Text(
            stringResource(signal.message),
            color = if (signal == GpsSignal.Missing) MaterialTheme.colorScheme.error else LocalContentColor.current,
        )
        // The sync notice needs more than one pending item; a single pending item shows nothing.
        if (state.pending > 1) Text(stringResource(R.string.gps_sync_pending))
    } else if (state.awaitingStop) {
        Text(stringResource(R.string.gps_saving_shift))
    } else if (stopped) {
        Text(stringResource(R.string.gps_stopped_local))
    }
}

/**
 * Builds hour, minute and second parts, drops the zero ones, and joins them with a short-width
 * locale MeasureFormat. Examples: 3725 gives 1 h, 2 min, 5 s; 3600 gives only 1 h; 0 gives 0 s, so
 * the list is never empty.
 */
@Composable
fun shiftDuration(seconds: Long): String {
    val locale = LocalConfiguration.current.locales[0]
    // The formatter is rebuilt only when the first configured locale changes.
    val formatter = remember(locale) { MeasureFormat.getInstance(locale, MeasureFormat.FormatWidth.SHORT) }
    return formatter.formatMeasures(
        *buildList {
            if (seconds >= 3600) add(Measure(seconds / 3600, MeasureUnit.HOUR))
            val minutes = seconds / 60 % 60
            if (minutes > 0) add(Measure(minutes, MeasureUnit.MINUTE))
            val remainder = seconds % 60
            if (remainder > 0 || seconds == 0L) add(Measure(remainder, MeasureUnit.SECOND))
        }.toTypedArray(),
    )
}

/**
 * Label and value split the width equally and align on their first baselines. Merged semantics
 * make accessibility services read the pair as one item.
 */
@Composable
private fun ShiftMetric(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth().semantics(mergeDescendants = true) { },
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            label,
            Modifier.weight(1f).alignByBaseline(),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            value,
            Modifier.weight(1f).alignByBaseline(),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}
