/*
 * Loads an account's sessions once per account and on each refresh, then shows them with the
 * current device first, a progress bar while loading, and an error line on failure. All state is
 * keyed on accountId, so switching accounts resets it. A failed load leaves the list null rather
 * than empty, so an error never reads as "no sessions".
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R
import com.teldavia.courier.auth.CourierSession
import java.text.DateFormat
import java.util.Date
import java.util.concurrent.CancellationException

/** Session list: current sessions first, retryable failure, never a false empty. */
@Composable
fun NativeSessionsList(
    accountId: String,
    load: suspend () -> List<CourierSession>,
) {
    // Null means no successful result yet or a failed load; an empty list means the load succeeded
    // with nothing in it.
    var sessions by remember(accountId) { mutableStateOf<List<CourierSession>?>(null) }
    var loading by remember(accountId) { mutableStateOf(true) }
    var failed by remember(accountId) { mutableStateOf(false) }
    var retry by remember(accountId) { mutableIntStateOf(0) }
    // Bumping retry relaunches this effect; a changed accountId cancels the running load and
    // starts a new one.
    LaunchedEffect(accountId, retry) {
        loading = true
        failed = false
        sessions = try {
            // Boolean descending puts current = true first; the sort is stable, so the other
            // sessions keep the order load returned.
            load().sortedByDescending { it.current }
        } catch (error: CancellationException) {
            // Rethrown so that cancellation on an account switch or on leaving composition is not
            // shown as a failure.
            throw error
        } catch (error: Exception) {
            failed = true
            null
        } finally {
            // Runs on success, failure and cancellation, so the button is re-enabled in every
            // case.
            loading = false
        }
    }
    Column(
        Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        if (failed) {
            Text(
                stringResource(R.string.parity_sessions_error),
                color = MaterialTheme.colorScheme.error,
            )
        }
        sessions?.forEach { session ->
            Column {
                val agent = session.userAgent.orEmpty().lowercase()
                // Order matters: Android agents also contain "Linux" and iPhone agents contain
                // "Mac OS X", so the specific checks come first.
                val label = when {
                    "android" in agent -> "Android"
                    "iphone" in agent -> "iPhone"
                    "ipad" in agent -> "iPad"
                    "windows" in agent -> "Windows"
                    "mac" in agent -> "Mac"
                    "linux" in agent -> "Linux"
                    else -> stringResource(R.string.parity_browser)
                }
                Text(if (session.current) stringResource(R.string.parity_current_device, label) else label)
                Text(
                    stringResource(
                        R.string.parity_last_seen,
                        DateFormat.getDateTimeInstance()
                            .format(Date(session.lastSeenAt)),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // A reload keeps the old list visible; the empty message waits until loading ends.
        if (sessions?.isEmpty() == true && !loading) {
            Text(stringResource(R.string.parity_sessions_empty))
        }
        // Disabled while loading, so a refresh can't be requested mid-load.
        OutlinedButton(
            { retry++ },
            enabled = !loading,
            modifier = Modifier.heightIn(min = 48.dp),
        ) { Text(stringResource(R.string.work_refresh)) }
    }
}
