/*
 * Renders a courier's earnings screen. Enrolled accounts get two tabs that switch between shift
 * earnings and payout history, and other accounts see only a payout heading and history. The shift
 * tab groups the profile's shifts into rows by local day, shows them under an accrued-total card,
 * and has an info button that opens a bottom sheet of pay rules. The payout tab pages its own data
 * through the supplied suspend loader, loads only while the lifecycle is resumed, and appends
 * further pages on request. The selected tab is saved per account, and the payout list is rebuilt
 * whenever the account key changes.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import com.teldavia.courier.R
import com.teldavia.courier.business.GpsProfile
import com.teldavia.courier.business.GpsShift
import com.teldavia.courier.business.PayoutPage
import com.teldavia.courier.tracking.shiftDuration
import com.teldavia.courier.ui.screens.ComposableSingletonsGpsEarningsKt.staleBanner
import com.teldavia.courier.ui.screens.ComposableSingletonsGpsEarningsKt.notApprovedBanner
import com.teldavia.courier.ui.screens.ComposableSingletonsGpsEarningsKt.infoIcon
import com.teldavia.courier.ui.screens.ComposableSingletonsGpsEarningsKt.noShiftsNotice
import com.teldavia.courier.ui.screens.ComposableSingletonsGpsEarningsKt.loadMoreLabel
import com.teldavia.courier.ui.screens.ComposableSingletonsGpsEarningsKt.historyNotLoadedNotice
import com.teldavia.courier.ui.screens.ComposableSingletonsGpsEarningsKt.loadingIndicator
import com.teldavia.courier.ui.screens.ComposableSingletonsGpsEarningsKt.openChatLabel
import com.teldavia.courier.ui.screens.ComposableSingletonsGpsEarningsKt.supportEmailLabel
import java.text.DateFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Date
import kotlin.coroutines.cancellation.CancellationException

/** Shift earnings and payout history; accounts not enrolled in GPS pay see payouts only. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GpsEarnings(
    profile: GpsProfile,
    stale: Boolean,
    historyLoaded: Boolean,
    more: () -> Unit,
    modifier: Modifier,
    accountId: String,
    refreshVersion: Int,
    loadPayouts: suspend (Int) -> PayoutPage,
    openChat: (() -> Unit)?,
) {
    // Keyed by account so switching accounts resets the selected tab.
    var showPayouts by rememberSaveable(accountId) { mutableStateOf(false) }
    Column(modifier) {
        // Only enrolled profiles get a choice of tabs. For all other profiles the payouts branch
        // below is the only content, and showPayouts has no effect.
        if (profile.enrolled) {
            // Index 0 means shifts and 1 means payouts, matching the order of the two Tab calls
            // below. Reordering the tabs would need this mapping swapped.
            PrimaryTabRow(selectedTabIndex = if (showPayouts) 1 else 0) {
                Tab(
                    selected = !showPayouts,
                    onClick = { showPayouts = false },
                    text = { Text(stringResource(R.string.gps_earnings_shifts)) },
                )
                Tab(
                    selected = showPayouts,
                    onClick = { showPayouts = true },
                    text = { Text(stringResource(R.string.gps_earnings_payouts)) },
                )
            }
        } else {
            // Without tabs, this heading takes their place. It is marked as a heading so
            // accessibility services can navigate to it.
            Text(
                stringResource(R.string.gps_earnings_payouts),
                Modifier.padding(start = 16.dp, top = 16.dp).semantics { heading() },
                style = MaterialTheme.typography.titleLarge,
            )
        }
        // Shift earnings appear only when the profile is enrolled and the shifts tab is selected.
        // Every other combination falls through to payout history.
        if (profile.enrolled && !showPayouts) {
            GpsShiftEarnings(profile, stale, historyLoaded, more, Modifier.fillMaxSize(), openChat)
        } else {
            // Recreate paging when the signed-in account changes.
            key(accountId) {
                // refreshVersion is one of the payout effect's keys, so bumping it restarts the
                // load from offset 0 without recreating this subtree.
                GpsPayoutHistory(refreshKey = refreshVersion, loadPayouts = loadPayouts)
            }
        }
    }
}

/** Accrued GPS pay and shift history grouped by local start date. */
@Composable
private fun GpsShiftEarnings(
    profile: GpsProfile,
    stale: Boolean,
    historyLoaded: Boolean,
    onLoadMore: () -> Unit,
    modifier: Modifier,
    onOpenChat: (() -> Unit)?,
) {
    val history = profile.history
    var showPayDetails by rememberSaveable { mutableStateOf(false) }
    // The first locale in the configuration list drives the date formatting.
    val locale = LocalConfiguration.current.locales[0]
    // The same zone is used both for grouping shifts into days and for formatting each row, so
    // headers and rows agree on which day a shift belongs to.
    val zone = ZoneId.systemDefault()
    // Localised long date for the day headers.
    val dateFormatter = remember(locale) {
        DateTimeFormatter.ofLocalizedDate(FormatStyle.LONG).withLocale(locale)
    }
    val context = LocalContext.current
    // Follows the device's 12/24-hour setting.
    val timeFormat = android.text.format.DateFormat.getTimeFormat(context)
    // groupBy keeps encounter order and does no sorting. Days appear in the order their first
    // shift occurs in the list, and shifts within a day keep their list order. A null history
    // yields an empty map.
    val grouped = remember(history?.shifts, zone) {
        // A shift is grouped by the local date of its start only. A shift starting at 23:30 local
        // time and ending at 01:00 sits under the earlier day.
        history?.shifts.orEmpty().groupBy { shift ->
            java.time.Instant.ofEpochMilli(shift.startedAt).atZone(zone).toLocalDate()
        }
    }
    LazyColumn(modifier, contentPadding = PaddingValues(16.dp)) {
        if (stale) item { staleBanner() }
        if (!profile.approved) item { notApprovedBanner() }
        // Accrued cash is shown for every account state.
        item {
            Card(Modifier.fillMaxWidth()) {
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, top = 20.dp, end = 8.dp, bottom = 20.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            stringResource(R.string.gps_accrued),
                            style = MaterialTheme.typography.labelLarge,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            formatGbp(profile.earnedPence),
                            style = MaterialTheme.typography.headlineLarge,
                        )
                    }
                    // The 48dp size keeps a minimum touch target. The click only sets a flag,
                    // which composes the pay-details sheet after the list.
                    IconButton(
                        onClick = { showPayDetails = true },
                        Modifier.size(48.dp),
                    ) { infoIcon() }
                }
            }
        }
        // A null history with historyLoaded true shows a not-loaded notice. A null history while
        // still loading shows only the spinner, unless the data is stale.
        if (history != null) {
            for ((day, shifts) in grouped) {
                // One header per local day.
                item(key = "day-$day") {
                    Text(
                        dateFormatter.format(day),
                        Modifier.padding(top = 24.dp, bottom = 4.dp).semantics { heading() },
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // Shift ids serve as list keys, so they must be unique across the whole history.
                // Duplicate keys in a LazyColumn throw at runtime.
                items(shifts, key = { it.id }) { shift ->
                    GpsHistoryRow(shift, zone, dateFormatter, timeFormat)
                }
            }
            if (history.shifts.isEmpty()) item { noShiftsNotice() }
            if (history.hasMore) {
                item {
                    // The button is enabled only once historyLoaded is true, so onLoadMore cannot
                    // be triggered while history is still loading.
                    OutlinedButton(
                        onClick = onLoadMore,
                        modifier = Modifier.heightIn(min = 48.dp),
                        enabled = historyLoaded,
                    ) { loadMoreLabel() }
                }
            } else {
                // The remainder is shown only when no more pages exist; before that, a gap just
                // means shifts not yet fetched. The sum is taken as Long. For example, 5000 pence
                // earned minus listed shifts of 3200 shows 1800 as older earnings.
                val unlisted = profile.earnedPence - history.shifts.sumOf { it.earnedPence.toLong() }
                // Earnings not covered by the listed shifts.
                if (unlisted > 0L) item {
                    Text(stringResource(R.string.gps_history_older, formatGbp(unlisted)))
                }
            }
        } else if (historyLoaded) {
            item { historyNotLoadedNotice() }
        }
        // When the data is stale, the stale banner stands in for the spinner.
        if (!historyLoaded && !stale) item { loadingIndicator() }
    }

    // The sheet is composed outside the list, and dismissing it clears the flag that keeps it on
    // screen.
    if (showPayDetails) {
        GpsPayDetails(profile, onOpenChat) { showPayDetails = false }
    }
}

/**
 * Builds one history row with three weighted cells: time range, duration and earnings.
 */
@Composable
internal fun GpsHistoryRow(
    shift: GpsShift,
    zone: ZoneId,
    date: DateTimeFormatter,
    time: java.text.DateFormat,
) {
    // Start and end are placed in the zone only to compare calendar dates. The displayed times
    // come from the java.text formatter.
    val start = java.time.Instant.ofEpochMilli(shift.startedAt).atZone(zone)
    val end = shift.endedAt?.let { java.time.Instant.ofEpochMilli(it).atZone(zone) }
    val formattedStart = time.format(java.util.Date(shift.startedAt))
    val formattedEnd = end?.let { time.format(java.util.Date(it.toInstant().toEpochMilli())) }
    // An open shift shows only its start time. A same-day shift shows "start to end". A shift
    // ending on a later date, such as 22:00 to 02:00, adds the end date before the end time.
    val localTimeRange = when {
        end == null || formattedEnd == null -> formattedStart
        end.toLocalDate() == start.toLocalDate() ->
            stringResource(R.string.gps_history_range, formattedStart, formattedEnd)
        else -> stringResource(
            R.string.gps_history_range,
            formattedStart,
            stringResource(R.string.gps_history_end_date, date.format(end), formattedEnd),
        )
    }
    // shiftDuration is given seconds. A shift lasting 5,400,000 ms is passed as 5400. Shifts with
    // no end show the open label instead.
    val duration = shift.endedAt
        ?.let { shiftDuration((it - shift.startedAt) / 1000) }
        ?: stringResource(R.string.gps_history_open)
    val earned = formatGbp(shift.earnedPence)
    // The row's cells are read as one accessibility node.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(vertical = 8.dp)
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The weights 1.3 : 1 : 0.85 split the width after spacing roughly into 41%, 32% and 27%
        // for time range, duration and earnings.
        Text(
            localTimeRange,
            Modifier.weight(1.3f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            duration,
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge,
        )
        Text(
            earned,
            Modifier.weight(.85f),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun GpsPayDetails(profile: GpsProfile, onOpenChat: (() -> Unit)?, onDismiss: () -> Unit) {
    // skipPartiallyExpanded makes the sheet open straight to full height.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
    ) {
        // The content scrolls vertically because the rules text may be taller than the sheet.
        Column(
            Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.Top,
        ) {
            Text(
                stringResource(R.string.gps_show_rules),
                Modifier.padding(bottom = 12.dp),
                style = MaterialTheme.typography.titleLarge,
            )
            PayDetailRow(stringResource(R.string.gps_rate_label), formatGbp(profile.hourlyPence))
            // The limits are stored in minutes but shiftDuration takes seconds. For example, 480
            // minutes becomes 28,800. The Long multiplier keeps the product from overflowing Int.
            PayDetailRow(stringResource(R.string.gps_day_limit), shiftDuration(profile.dailyMinutes * 60L))
            PayDetailRow(stringResource(R.string.gps_week_limit), shiftDuration(profile.weeklyMinutes * 60L))
            // stationaryMinutes is inserted as the format argument of the rule string.
            Text(
                stringResource(R.string.gps_stationary_rule, profile.stationaryMinutes),
                Modifier.padding(top = 16.dp, bottom = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                stringResource(R.string.gps_gap_rule),
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                stringResource(R.string.gps_gap_review),
                Modifier.padding(top = 12.dp),
                style = MaterialTheme.typography.bodyLarge,
            )
            // The chat action dismisses the sheet before opening chat. Without a chat callback,
            // the support email is shown inside a selection container so it can be copied.
            if (onOpenChat != null) {
                TextButton(
                    onClick = { onDismiss(); onOpenChat() },
                    modifier = Modifier.heightIn(min = 48.dp),
                ) { openChatLabel() }
            } else {
                SelectionContainer { supportEmailLabel() }
            }
        }
    }
}

@Composable
private fun PayDetailRow(label: String, value: String) {
    // Merged semantics make the label and value read as one node, and the divider after it
    // separates each row, including the last one.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .padding(vertical = 8.dp)
            .semantics(mergeDescendants = true) { },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text(label, Modifier.weight(1.5f), style = MaterialTheme.typography.bodyLarge)
        Text(
            value,
            Modifier.weight(1f),
            textAlign = TextAlign.End,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
    HorizontalDivider()
}

/**
 * Owns its paging state with plain remember. The state is discarded whenever this composable
 * leaves composition, for example when the caller's account key changes.
 */
@Composable
private fun GpsPayoutHistory(refreshKey: Int, loadPayouts: suspend (Int) -> PayoutPage) {
    var loadedPage by remember { mutableStateOf<PayoutPage?>(null) }
    var loading by remember { mutableStateOf(true) }
    var failed by remember { mutableStateOf(false) }
    // Incremented by the retry / load-more button.
    var requestKey by remember { mutableIntStateOf(0) }
    // The page "more" goes on from; null for Retry, a refresh or a resume, which start at offset 0.
    var moreFrom by remember { mutableStateOf<PayoutPage?>(null) }
    // Loading runs only while the screen is resumed.
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    val locale = LocalConfiguration.current.locales[0]
    // Localised long date for payout rows.
    val dateFormatter = remember(locale) {
        DateFormat.getDateInstance(DateFormat.LONG, locale)
    }
    // Any change to lifecycle, refreshKey or requestKey cancels the running load and starts the
    // block again.
    LaunchedEffect(lifecycle, refreshKey, requestKey) {
        // repeatOnLifecycle runs the block on each entry into RESUMED and cancels it when the
        // lifecycle drops below that state.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            val from = moreFrom
            // moreFrom is cleared as soon as it is read, so a later resume or refresh starts from
            // offset 0 instead of appending to an old page.
            moreFrom = null
            // For a load-more request this keeps the existing rows visible during the fetch. For a
            // fresh load it sets the page to null, which hides the empty-state text.
            loadedPage = from
            loading = true
            failed = false
            try {
                // A fresh load asks for offset 0. A load-more continues from the previous page's
                // nextOffset, for example 20.
                val next = loadPayouts(from?.nextOffset ?: 0)
                // When appending, the balance and nextOffset come from the newest page while the
                // entries are concatenated. A first page of 20 entries and a next page of 20 give
                // 40.
                loadedPage = if (from == null) next else next.copy(entries = from.entries + next.entries)
            } catch (e: CancellationException) {
                // Cancellation must propagate rather than mark the load as failed.
                throw e
            } catch (_: Exception) {
                // On failure, loadedPage still holds whatever page this attempt started from, so
                // earlier entries stay listed.
                failed = true
            } finally {
                // The finally block also runs on cancellation, so the spinner never stays on after
                // the lifecycle pauses mid-load.
                loading = false
            }
        }
    }
    val page = loadedPage
    val payouts = page?.entries.orEmpty()
    val nextOffset = page?.nextOffset
    // Hide the balance after a failed load.
    val availablePence = if (failed) null else page?.availablePence
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp)) {
        if (availablePence != null) item {
            Card(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        stringResource(
                            if (availablePence < 0) R.string.gps_payout_balance else R.string.gps_payout_due,
                        ),
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(formatGbp(availablePence), style = MaterialTheme.typography.headlineLarge)
                }
            }
        }
        // Payout ids are list keys across all appended pages, so they must be unique across pages.
        items(payouts.size, key = { payouts[it].id }) { GpsPayoutHistoryItem(payouts, it, dateFormatter) }
        item {
            // The footer shows one status at a time: loading takes priority, then error, then the
            // empty message.
            if (loading) {
                LinearProgressIndicator(Modifier.fillMaxWidth())
            } else if (failed) {
                Text(stringResource(R.string.gps_payouts_error), color = MaterialTheme.colorScheme.error)
            } else if (loadedPage != null && payouts.isEmpty()) Text(
                stringResource(if (nextOffset == null) R.string.gps_payouts_empty else R.string.gps_payouts_older),
            )
            // On failure, moreFrom is set to null, so Retry restarts from offset 0 and drops the
            // earlier entries. Otherwise the current page is handed over to be appended, and
            // incrementing requestKey restarts the effect.
            if (!loading && (failed || nextOffset != null)) OutlinedButton(
                onClick = { moreFrom = if (failed) null else loadedPage; requestKey += 1 },
                modifier = Modifier.heightIn(min = 48.dp),
            ) {
                Text(
                    stringResource(if (failed) R.string.retry else R.string.work_more),
                )
            }
        }
    }
}
