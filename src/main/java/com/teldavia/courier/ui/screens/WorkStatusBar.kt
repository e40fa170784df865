/*
 * Renders the bottom status dock of the courier work screen. It shows upload progress,
 * closing-inspection messages and one primary button. Clicking the button sends the work to a
 * different view-model action depending on the pending shift end, the draft and the snapshot. Two
 * helpers sit beside it: one refreshes a stale snapshot when the screen resumes, and one starts an
 * external activity and raises a flag when no app can handle it.
 */
package com.teldavia.courier.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.teldavia.courier.R
import com.teldavia.courier.business.ClosingInspectionState
import com.teldavia.courier.business.CompletedShift
import com.teldavia.courier.business.CourierSnapshot
import com.teldavia.courier.business.CourierWorkState
import com.teldavia.courier.business.WorkDraft
import com.teldavia.courier.ui.CourierWorkViewModel

/**
 * The flag is only ever set to true here, never cleared, so whoever owns the state decides when to
 * reset it.
 */
internal fun openExternal(context: Context, missingHandler: MutableState<Boolean>, intent: Intent) {
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        missingHandler.value = true
    }
}

private fun DisposableEffectScope.resumeRefreshEffect(
    lifecycle: Lifecycle,
    model: CourierWorkViewModel
): DisposableEffectResult {
    // On resume, refresh when the snapshot is older than 30 seconds.
    val observer = LifecycleEventObserver { _, event ->
        if (event != Lifecycle.Event.ON_RESUME) return@LifecycleEventObserver
        // With no snapshot, the fallback is the current time, so the age is about zero and no
        // refresh happens. If the snapshot was fetched 45,000 ms ago, 45,000 > 30,000 and the
        // model refreshes; at exactly 30,000 it does not.
        val fetchedAt = model.state.value.snapshot?.fetchedAt ?: System.currentTimeMillis()
        if (System.currentTimeMillis() - fetchedAt > 30_000L) model.refresh()
    }
    lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps it from outliving the composition and firing
    // refreshes for a screen that is gone.
    return onDispose { lifecycle.removeObserver(observer) }
}

@Composable
internal fun WorkStatusBar(
    snapshot: CourierSnapshot?,
    draft: WorkDraft?,
    pendingShift: CompletedShift?,
    endPending: Boolean,
    state: State<CourierWorkState>,
    closingState: State<ClosingInspectionState>,
    model: CourierWorkViewModel
) {
    // Without a snapshot nothing is drawn, not even the dock.
    val courierSnapshot = snapshot ?: return
    WorkActionDock {
        // Progress is shown against a fixed total of 4. With two uploaded items it reads 2 of 4.
        // If uploading is true but there is no draft, it reads 0 of 4.
        if (draft?.queued == true || state.value.uploading) {
            Text(
                stringResource(
                    R.string.work_upload_progress,
                    draft?.uploaded?.size ?: 0,
                    4
                )
            )
        }
        // The pending end's shift id takes priority over the active shift's id. If both are null,
        // a draft whose shiftId is null would match.
        val closingDraft = closingState.value.drafts.firstOrNull { item ->
            item.shiftId == (state.value.pendingEnd ?: courierSnapshot.shift?.id)
        }
        // A draft that is still sending replaces both the problem line and the queued line with
        // the uncertain message.
        if (closingDraft?.sending == true) {
            Text(
                stringResource(R.string.closing_uncertain),
                style = MaterialTheme.typography.bodyMedium
            )
        } else {
            closingState.value.problem?.let { problem ->
                Text(
                    stringResource(problem.messageResource),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            if (closingDraft?.queued == true) {
                Text(
                    stringResource(R.string.closing_upload_queued),
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // The button is enabled only when no work or closing operation is busy or uploading, and a
        // bag, shift, pending end or pending shift exists. In addition, either the start must not
        // be blocked, or an end must be pending, or a shift must be active or pending.
        WorkShiftButton(
            onClick = remember(
                state,
                closingState,
                model,
                draft,
                courierSnapshot,
                pendingShift
            ) {
                {
                    // A pending end wins over every other branch. A closing draft already sending
                    // for that shift is resubmitted; otherwise inspection starts.
                    state.value.pendingEnd?.let { shiftId ->
                        if (closingState.value.drafts.any { item ->
                                item.shiftId == shiftId && item.sending
                            }) {
                            model.submitClosing(shiftId)
                        } else {
                            model.inspectClosing(shiftId)
                        }
                    } ?: when {
                        // A start request with no completed shift resumes starting before the
                        // active shift is even considered.
                        draft?.startRequest != null && draft.completedShift == null -> {
                            model.start()
                        }

                        courierSnapshot.shift != null -> {
                            val shiftId = courierSnapshot.shift.id
                            if (closingState.value.drafts.any { item ->
                                    item.shiftId == shiftId && item.sending
                                }) {
                                model.submitClosing(shiftId)
                            } else {
                                model.inspectClosing(shiftId)
                            }
                        }

                        pendingShift != null -> model.inspectClosing(pendingShift.id)

                        draft?.completedShift != null -> {
                            model.inspect()
                        }

                        draft?.startRequest != null || draft?.ready == true -> {
                            model.start()
                        }

                        // Only exactly four photos queue the draft; any other count falls through
                        // to inspection.
                        draft?.photos?.photos?.size == 4 -> {
                            model.queue()
                        }

                        else -> {
                            model.inspect()
                        }
                    }
                }
            },
            modifier = Modifier.testTag("work-primary-action"),
            enabled = !state.value.busy &&
                !state.value.uploading &&
                !closingState.value.busy &&
                (
                    courierSnapshot.bag != null ||
                        courierSnapshot.shift != null ||
                        state.value.pendingEnd != null ||
                        pendingShift != null
                    ) &&
                (
                    endPending ||
                        courierSnapshot.shift != null ||
                        pendingShift != null ||
                        !closingState.value.startBlocked
                    )
        ) {
            // The label receives the same inputs as the click logic, so its text can track
            // whichever branch a click would take.
            WorkShiftButtonLabel(closingDraft, draft, courierSnapshot, pendingShift, state, closingState)
        }
    }
}
