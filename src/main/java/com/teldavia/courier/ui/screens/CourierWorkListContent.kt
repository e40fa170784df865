/*
 * Builds the rows of a lazy list for the courier work screen, choosing which rows to add from the
 * selected tab and the current view-model state. Rows shared by all tabs come first: a progress
 * row, an error row, a pending-end row and a fetched-or-cached timestamp whose source depends on
 * the tab. Home adds tracking, shift, bag and balance cards from the snapshot. Earnings adds
 * balances, deposit and custody items plus a paged ledger history, and Hubs adds a nearby-location
 * button and hub cards. Tabs are switched by writing to the shared selectedTab state.
 */
package com.teldavia.courier.ui.screens

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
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
import com.teldavia.courier.business.ClosingInspectionState
import com.teldavia.courier.business.CourierSnapshot
import com.teldavia.courier.business.CourierWorkState
import com.teldavia.courier.business.Hub
import com.teldavia.courier.business.WorkDraft
import com.teldavia.courier.tracking.TrackingCard
import com.teldavia.courier.ui.CourierWorkViewModel
import java.util.Locale

/**
 * The work list of the Home, Earnings and Hubs tabs.
 */
internal fun LazyListScope.courierWorkListContent(
    model: CourierWorkViewModel,
    accountId: String,
    snapshot: CourierSnapshot?,
    workDraft: WorkDraft?,
    uiState: State<CourierWorkState>,
    selectedTab: MutableState<WorkTab>,
    closingState: State<ClosingInspectionState>,
    hubs: List<Hub>,
    context: Context,
    noExternalAppShown: MutableState<Boolean>,
    hubLocation: HubLocationState,
) {
    // The state is read once here, so every row added below is built from the same state value.
    val state = uiState.value
    // Delegating to selectedTab means that assigning tab writes the shared state, which is how the
    // Home balance card's button moves the screen to Earnings.
    var tab by selectedTab
    // A single progress row covers any of the three activity flags, even when several are set
    // together.
    if (state.loading || state.busy || state.uploading) {
        item(content = ComposableSingletonsCourierWorkScreenKt.progressItem)
    }
    state.problem?.let { problem ->
        item { Text(stringResource(problem.messageResource), color = MaterialTheme.colorScheme.error) }
    }
    if (state.pendingEnd != null) {
        item(content = ComposableSingletonsCourierWorkScreenKt.pendingEndItem)
    }
    // Time and cache flag of the data shown on the current tab
    val cachedAt = when (tab) {
        WorkTab.Earnings -> state.historyAt
        WorkTab.Hubs -> state.hubsAt
        else -> snapshot?.fetchedAt
    }
    // The cached flag picks the wording: true gives the "cached at" text, false the "updated at"
    // text. Chat and Settings fall into the else branches, so they use the snapshot time and the
    // stale flag, as Home does.
    val cached = when (tab) {
        WorkTab.Earnings -> state.historyCached
        WorkTab.Hubs -> state.hubsCached
        else -> state.stale
    }
    // No timestamp row is added when the chosen time is null, for example on Home before any
    // snapshot has been fetched.
    cachedAt?.let { fetched ->
        item {
            Text(
                stringResource(if (cached) R.string.work_cached_at else R.string.work_updated_at, date(fetched)),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
    when (tab) {
        WorkTab.Home -> {
            // Tracking gets a fixed key and is added even without a snapshot, so it is always the
            // first Home row after the shared rows.
            item(key = "tracking") { TrackingCard(accountId) }
            // The no-data row waits until loading has finished, so it does not appear during the
            // first fetch.
            if (snapshot == null && !state.loading) item(content = ComposableSingletonsCourierWorkScreenKt.noDataItem)
            snapshot?.let { current ->
                item { Text(current.name, style = MaterialTheme.typography.headlineMedium) }
                item {
                    WorkCard(stringResource(R.string.work_shift)) {
                        // A null shift means off shift; only a non-null shift adds the "since"
                        // line with its start time.
                        Text(stringResource(if (current.shift == null) R.string.work_off_shift else R.string.work_on_shift), style = MaterialTheme.typography.titleLarge)
                        current.shift?.let { Text(stringResource(R.string.work_since, date(it.startedAt))) }
                    }
                }
                item {
                    WorkCard(stringResource(R.string.work_bag)) {
                        val bag = current.bag
                        // Each optional bag field adds its own text only when it is non-null, so a
                        // bag with no battery, hub or due time shows just its serial and online
                        // state.
                        if (bag == null) {
                            Text(stringResource(R.string.work_no_bag))
                        } else {
                            Text(bag.serial, style = MaterialTheme.typography.titleLarge)
                            Text(stringResource(if (bag.online) R.string.work_online else R.string.work_bag_offline))
                            bag.battery?.let { Text(stringResource(R.string.work_battery, it)) }
                            bag.returnHub?.let { Text(stringResource(R.string.work_return_hub, it)) }
                            bag.dueAt?.let { Text(stringResource(R.string.work_return_due, date(it))) }
                        }
                    }
                }
                item {
                    WorkCard(stringResource(R.string.nav_earnings)) {
                        Text(stringResource(R.string.balance_available)); Text(money(current.available), style = MaterialTheme.typography.headlineSmall)
                        Text(stringResource(R.string.balance_deposit)); Text(money(current.deposit), style = MaterialTheme.typography.titleLarge)
                        // The button changes the tab instead of navigating, and its minimum height
                        // of 48 dp keeps the touch target usable.
                        TextButton({ tab = WorkTab.Earnings }, Modifier.heightIn(min = 48.dp), content = ComposableSingletonsCourierWorkScreenKt.depositButtonContent)
                    }
                }
                // Photo status is shown only while a draft exists whose shift is not yet
                // completed.
                if (workDraft != null && workDraft.completedShift == null) item { photoStatusItem(workDraft, model, uiState) }
            }
            // The closing inspection row is added whether or not a snapshot exists.
            item { closingInspectionItem(model, closingState) }
        }
        WorkTab.Earnings -> {
            snapshot?.let { current ->
                item { WorkCard(stringResource(R.string.balance_available)) { Text(money(current.available), style = MaterialTheme.typography.headlineLarge); Text(stringResource(R.string.balance_deposit) + ": " + money(current.deposit)) } }
            }
            snapshot?.summary?.let { summary ->
                item { WorkCard(stringResource(R.string.parity_summary)) { Text(stringResource(R.string.parity_shifts, summary.shifts)); Text(stringResource(R.string.parity_minutes, summary.activeMinutes / 60, summary.activeMinutes % 60)) } }
            }
            item { equipmentDepositItem(model, context, uiState, noExternalAppShown) }
            item { custodyConditionItem(model, uiState) }
            // A null conditions list adds no cards. The "condition:" prefix keeps these keys apart
            // from the ledger rows, which are keyed by their bare id.
            items(
                items = state.conditions.orEmpty(),
                key = { "condition:${it.id}" }
            ) { CustodyConditionCard(it, remember(model) { conditionPhotoOf(model) }) }
            item(content = ComposableSingletonsCourierWorkScreenKt.historyTitleItem)
            // The empty-history message is held back while busy, so it does not show before a load
            // has finished.
            if (state.history.isEmpty() && !state.busy) item(content = ComposableSingletonsCourierWorkScreenKt.emptyHistoryItem)
            items(state.history, key = { it.id }) { shift -> WorkCard(stringResource(ledgerType(shift.type))) { LedgerEntryDetails(shift, snapshot, closingState) } }
            // More history is offered only when more exists and at least one entry is already
            // shown. The button is disabled while busy, so it cannot start a second request.
            if (state.moreHistory && state.history.isNotEmpty()) item { OutlinedButton({ model.history() }, enabled = !state.busy, content = ComposableSingletonsCourierWorkScreenKt.moreButtonContent) }
        }
        WorkTab.Hubs -> {
            item(content = ComposableSingletonsCourierWorkScreenKt.hubsTitleItem)
            if (state.hubs.isEmpty() && !state.busy) item(content = ComposableSingletonsCourierWorkScreenKt.emptyHubsItem)
            item {
                // Clicking runs the hubLocation request. While it is busy the button is disabled
                // and its label switches to the locating text.
                OutlinedButton(hubLocation.request, enabled = !hubLocation.busy) {
                    Text(stringResource(if (hubLocation.busy) R.string.parity_locating else R.string.parity_nearby))
                }
                // The error text sits in the same row under the button and is shown only after a
                // failed location attempt.
                if (hubLocation.failed) {
                    Text(stringResource(R.string.parity_location_error), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
            // Hub cards are keyed by hub id and receive the location state, the context and the
            // no-app flag so each card can act on its own hub.
            items(hubs, key = { it.id }) { hub ->
                WorkCard(hub.name) { HubCardDetails(hub, hubLocation, context, noExternalAppShown) }
            }
        }
        // Chat and Settings add no rows of their own, only the shared rows above.
        WorkTab.Chat -> {}
        WorkTab.Settings -> {}
    }
}
