/*
 * Renders the courier's work tab by choosing between chat, settings and the work list from the
 * selected tab, and picks the shift button's label from draft, snapshot and inspection state.
 * WorkTabContent keeps one remembered flag, hands it to the list content and shows a dialog while
 * it is true. The label function tests its conditions in a fixed priority, so the first match
 * decides.
 */
package com.teldavia.courier.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R
import com.teldavia.courier.business.ClosingDraft
import com.teldavia.courier.business.ClosingInspectionState
import com.teldavia.courier.business.CourierWorkState
import com.teldavia.courier.business.Hub
import com.teldavia.courier.business.CompletedShift
import com.teldavia.courier.business.CourierSnapshot
import com.teldavia.courier.business.WorkDraft
import com.teldavia.courier.chat.ChatViewModel
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.ThemeMode
import com.teldavia.courier.ui.CourierWorkViewModel

@Composable
internal fun RowScope.WorkShiftButtonLabel(
  closingDraft: ClosingDraft?,
  workDraft: WorkDraft?,
  snapshot: CourierSnapshot,
  pendingClosing: CompletedShift?,
  workState: State<CourierWorkState>,
  closingInspection: State<ClosingInspectionState>,
) {
  // Order matters: a closing draft still sending yields the retry label even when a shift is open,
  // because that branch is tested first.
  val labelRes =
    when {
      closingDraft?.sending == true -> R.string.closing_retry

      // A pending end is tested before the start-retry and open-shift cases, so the button keeps
      // the end label while the end is in flight.
      workState.value.pendingEnd != null -> R.string.work_end

      // Retry applies only while a start request exists and no completed shift is recorded; once
      // completedShift is set, this case no longer matches.
      workDraft?.startRequest != null && workDraft.completedShift == null -> R.string.work_retry_start

      snapshot.shift != null -> R.string.work_end

      pendingClosing != null -> R.string.closing_add

      // Loading shows only when there is no open shift and no pending closing, since those cases
      // are tested earlier.
      closingInspection.value.startBlocked -> R.string.closing_loading

      workDraft?.completedShift != null -> R.string.work_inspect

      workDraft?.ready == true -> R.string.work_start

      // Only a count of exactly four photos selects upload; any other count falls through to
      // inspect.
      workDraft?.photos?.photos?.size == 4 -> R.string.work_upload

      else -> R.string.work_inspect
    }
  androidx.compose.material3.Text(text = androidx.compose.ui.res.stringResource(labelRes))
}

@Composable
fun WorkTabContent(
  chatModel: ChatViewModel?,
  accountId: String,
  uiState: CourierUiState,
  onTheme: (ThemeMode) -> Unit,
  onAccount: () -> Unit,
  viewModel: CourierWorkViewModel,
  workState: State<CourierWorkState>,
  selectedTab: MutableState<WorkTab>,
  snapshot: CourierSnapshot?,
  workDraft: WorkDraft?,
  closingInspection: State<ClosingInspectionState>,
  context: Context,
  location: HubLocationState,
  hubs: List<Hub>,
  onDelete: () -> Unit,
  innerPadding: androidx.compose.foundation.layout.PaddingValues,
) {
  // Opening a call, route or pay link with no app to take it shows the notice below.
  val noExternalAppShown = remember { mutableStateOf(false) }
  when {
    // If Chat is selected but chatModel is null, this case fails and the work list is shown
    // instead.
    selectedTab.value == WorkTab.Chat && chatModel != null ->
      com.teldavia.courier.chat.ChatScreen(
        model = chatModel,
        modifier = Modifier.padding(innerPadding),
      )

    selectedTab.value == WorkTab.Settings ->
      CourierSettings(
        accountId, uiState, onTheme, onAccount, viewModel::sessions,
        modifier = Modifier.padding(innerPadding),
      )

    else ->
      androidx.compose.foundation.lazy.LazyColumn(
        modifier = Modifier.fillMaxSize().padding(innerPadding).testTag("work-list"),
        contentPadding = androidx.compose.foundation.layout.PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
      ) {
        // Receives the same flag as the dialog below, so both read and write one state.
        courierWorkListContent(
          model = viewModel,
          accountId = accountId,
          snapshot = snapshot,
          workDraft = workDraft,
          uiState = workState,
          selectedTab = selectedTab,
          closingState = closingInspection,
          hubs = hubs,
          context = context,
          noExternalAppShown = noExternalAppShown,
          hubLocation = location,
        )
      }
  }
  // The dialog stays up while the flag is true; dismissing it resets the flag to false.
  if (noExternalAppShown.value) {
    AlertDialog(
      onDismissRequest = { noExternalAppShown.value = false },
      confirmButton = { dismissButton(noExternalAppShown) },
      text = ComposableSingletonsCourierWorkScreenKt.noExternalAppText,
    )
  }
}
