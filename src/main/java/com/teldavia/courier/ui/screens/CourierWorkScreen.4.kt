package com.teldavia.courier.ui.screens

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import com.teldavia.courier.R
import com.teldavia.courier.business.Hub
import com.teldavia.courier.tracking.TrackingCard
import com.teldavia.courier.ui.CourierWorkViewModel
import java.util.Locale

@Composable fun CourierWorkScreen(
    model: CourierWorkViewModel,
    onChat: () -> Unit
) {
    // An empty CourierWorkState is rendered until the flow emits its first value.
    val state by model.flow.collectAsState(CourierWorkState())
    var tab by remember { mutableStateOf(WorkTab.Home) }
    // The id is read once and kept across recompositions.
    val trackingId = remember { model.id() }
    val context = LocalContext.current
    val hubSelection = remember { mutableStateOf(null as Hub?) }
    val historyState = model.session.collectAsState()
    val snapshot = state.snapshot
    val hubs = state.hubs
    val workDraft = state.draft
    // Getting a new location clears the selection before hubs are reloaded, so a hub from the
    // previous list cannot stay selected. A failed lookup is shown through hubLocation.failed
    // instead of this callback.
    val hubLocation = rememberHubLocationRequest(onLocated = { coordinates ->
        hubSelection.value = null
        model.loadHubs(coordinates.latitude, coordinates.longitude)
    }, onError = {})

    Scaffold(
        bottomBar = { CourierBottomBar(tab, { tab = it }) },
        modifier = Modifier.fillMaxSize()
    ) { padding ->
        Box(Modifier.fillMaxSize().padding(padding).padding(16.dp)) {
            // Width is capped at 720dp so content does not stretch on wide screens.
            Column(Modifier.widthIn(max = 720.dp).fillMaxSize(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // weight(1f) lets the list take the height left in the Column and scroll within
                // it.
                LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // One indicator covers all three activity flags.
                    if (state.loading || state.busy || state.uploading) {
                        item { ExploreLoadingIndicator() }
                    }
                    state.problem?.let { p ->
                        item { Text(stringResource(p.getMessageResource()), color = MaterialTheme.colorScheme.error) }
                    }
                    if (state.pendingEnd != null) {
                        item { PendingEndCard() }
                    }
                    // Time and cache flag of the data shown on the current tab
                    val cachedAt = when (tab) {
                        WorkTab.Earnings -> state.historyAt
                        WorkTab.Hubs -> state.hubsAt
                        else -> snapshot?.fetchedAt
                    }
                    // Home, Chat and Settings all use the snapshot's time and staleness.
                    val cached = when (tab) {
                        WorkTab.Earnings -> state.historyCached
                        WorkTab.Hubs -> state.hubsCached
                        else -> state.stale
                    }
                    // No timestamp line is added when the current tab has no fetch time.
                    cachedAt?.let { fetched ->
                        val isCached = cached
                        item {
                            Text(
                                stringResource(if (isCached) R.string.work_cached_at else R.string.work_updated_at, fetched.date()),
                                style = MaterialTheme.typography.labelMedium,
                                color = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    when (tab) {
                        WorkTab.Home -> {
                            item { TrackingCard(trackingId) }
                            // The empty message waits until loading ends, so it does not appear
                            // while the first snapshot is still on its way.
                            if (snapshot == null && !state.loading) item {
                                Text(stringResource(R.string.work_empty), style = MaterialTheme.typography.bodyLarge)
                            }
                            snapshot?.let { w ->
                                item { Text(w.name, style = MaterialTheme.typography.headlineMedium) }
                                item {
                                    WorkCard(stringResource(R.string.work_shift)) {
                                        Text(stringResource(if (w.shift == null) R.string.work_off_shift else R.string.work_on_shift), style = MaterialTheme.typography.titleLarge)
                                        w.shift?.let { Text(stringResource(R.string.work_since, it.startedAt.date())) }
                                    }
                                }
                                item {
                                    WorkCard(stringResource(R.string.work_bag)) {
                                        val bag = w.bag
                                        if (bag == null) {
                                            Text(stringResource(R.string.work_no_bag))
                                        } else {
                                            Text(bag.serial, style = MaterialTheme.typography.titleLarge)
                                            Text(stringResource(if (bag.online) R.string.work_online else R.string.work_bag_offline))
                                            bag.battery?.let { Text(stringResource(R.string.work_battery, it)) }
                                            bag.returnHub?.let { Text(stringResource(R.string.work_return_hub, it)) }
                                            bag.dueAt?.let { Text(stringResource(R.string.work_return_due, it.date())) }
                                        }
                                    }
                                }
                                item {
                                    WorkCard(stringResource(R.string.nav_earnings)) {
                                        Text(stringResource(R.string.balance_available)); Text(w.available.money(), style = MaterialTheme.typography.headlineSmall)
                                        Text(stringResource(R.string.balance_deposit)); Text(w.deposit.money(), style = MaterialTheme.typography.titleLarge)
                                        TextButton({ tab = WorkTab.Earnings }, Modifier.heightIn(min = 48.dp)) { Text(stringResource(R.string.earnings_view)) }
                                    }
                                }
                                // The draft card shows only while its shift has not been
                                // completed.
                                if (workDraft != null && workDraft.completedShift == null) item { ShiftDraftCard(workDraft, model, state) }
                            }
                            item { CustodyCard(model, historyState) }
                        }
                        WorkTab.Earnings -> {
                            snapshot?.let { final ->
                                item { WorkCard(stringResource(R.string.balance_available)) { Text(final.available.money(), style = MaterialTheme.typography.headlineLarge); Text(stringResource(R.string.balance_deposit) + ": " + final.deposit.money()) } }
                            }
                            // activeMinutes is split into hours and minutes, so 135 shows as 2 and
                            // 15.
                            snapshot?.summary?.let { summary ->
                                item { WorkCard(stringResource(R.string.parity_summary)) { Text(stringResource(R.string.parity_shifts, summary.shifts)); Text(stringResource(R.string.parity_minutes, summary.activeMinutes / 60, summary.activeMinutes % 60)) } }
                            }
                            item { ExploreWorkLaws(model, context, state, hubSelection) }
                            item { CustodyConditionLaws(model, state) }
                            // Keys in one LazyColumn must be unique, and shift items below use
                            // their raw id. The "condition:" prefix keeps a condition and a shift
                            // with the same id from colliding.
                            items(
                                items = state.conditions.orEmpty(),
                                key = { "condition:${it.id}" }
                            ) { ExploreCustodyConditionSection(it, model) }
                            item { ShiftHistoryHeader() }
                            // As with the empty text on the home tab, the placeholder is hidden
                            // while a request is running.
                            if (state.history.isEmpty() && !state.busy) item { ShiftHistoryEmpty() }
                            items(state.history, key = { it.id }) { shift -> ShiftHistoryCard(shift, snapshot, historyState) }
                            // "More" appears only when there is already history and more is
                            // available. It is disabled while busy, so a second page request
                            // cannot start before the first returns.
                            if (state.moreHistory && state.history.isNotEmpty()) item { OutlinedButton({ model.history() }, enabled = !state.busy) { ShiftHistoryMoreLabel() } }
                        }
                        WorkTab.Hubs -> {
                            item { NearbyHubsHeader() }
                            if (state.hubs.isEmpty() && !state.busy) item { NearbyHubsEmpty() }
                            item {
                                // The button is disabled while a lookup is in progress, so
                                // overlapping location requests cannot start.
                                OutlinedButton(hubLocation.request, enabled = !hubLocation.busy) {
                                    Text(stringResource(if (hubLocation.busy) R.string.parity_locating else R.string.parity_nearby))
                                }
                                if (hubLocation.failed) {
                                    Text(stringResource(R.string.parity_location_error), color = MaterialTheme.colorScheme.onSurfaceVariant)
                                }
                            }
                            items(hubs, key = { it.id }) { hub ->
                                NearbyHubCard(hub = hub, loading = hubLocation.busy, action = { hubLocation.request() }, message = null, selected = false) {
                                    // The selection is compared by id. Tapping the selected hub
                                    // again clears it.
                                    hubSelection.value = if (hubSelection.value?.id == it.id) null else it
                                    // The format is pinned to Locale.US so %f always writes a dot
                                    // as the decimal separator. Under a comma locale, 52.5 would
                                    // become "52,500000", which a geo URI would read as two
                                    // separate values.
                                    val intent = Intent(Intent.ACTION_VIEW, ("geo:" + String.format(Locale.US, "%f,%f?q=%f,%f(%s)", it.latitude, it.longitude, it.latitude, it.longitude, it.name)).toUri())
                                    // startActivity throws when no installed app handles the geo
                                    // intent, so the launch is skipped in that case.
                                    if (intent.resolveActivity(context.packageManager) != null) context.startActivity(intent)
                                }
                            }
                        }
                        // These tabs add no items here beyond the shared loading, error and
                        // timestamp rows.
                        WorkTab.Chat -> {}
                        WorkTab.Settings -> {}
                    }
                }

            }
        }
    }
}
