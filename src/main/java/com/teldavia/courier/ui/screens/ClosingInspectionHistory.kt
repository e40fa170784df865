/*
 * Renders the closing-inspection history section from a ClosingInspectionState: saved draft cards
 * first, then the pending shifts with their start and end inspection status. Every action leaves
 * through a callback, carrying a shift id for inspect and submit and nothing for refresh. The only
 * local state is the expand flag. Each action button is disabled while state.busy is true. The
 * private label extension turns each InspectionStatus into the string resource shown in the status
 * lines.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.teldavia.courier.R
import com.teldavia.courier.business.ClosingInspectionState
import com.teldavia.courier.business.InspectionStatus

import java.text.DateFormat
import java.util.Date

@Composable
fun ClosingInspectionHistory(
    state: ClosingInspectionState,
    onInspect: (String) -> Unit,
    onSubmit: (String) -> Unit,
    onRefresh: () -> Unit
) {
    // This is local UI state only, kept by remember, so it resets when the composable leaves
    // composition. It only has an effect when more than one pending shift exists.
    var expanded by remember { mutableStateOf(false) }
    val pendingShifts = state.pending
    // This destructures a four-element List<Boolean> through component1 to component4. Here empty
    // is true only when both the pending list and the draft list are empty.
    val (checked, loading, historyFailed, empty) = listOf(state.checked, state.loading, state.historyFailed, pendingShifts.isEmpty() && state.drafts.isEmpty())
    // Nothing left to close: hide the whole section.
    if (checked && !loading && !historyFailed && empty) return
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(stringResource(R.string.closing_history), style = MaterialTheme.typography.titleMedium)
        // The blocked notice appears whenever at least one pending shift exists, whether or not
        // the list is expanded.
        if (pendingShifts.isNotEmpty()) Text(stringResource(R.string.closing_start_blocked))
        // The toggle is offered only when take(1) below would hide something. Its count argument
        // is the number of hidden shifts: with 3 pending, it passes 2.
        if (pendingShifts.size > 1) {
            TextButton(
                { expanded = !expanded },
                Modifier.heightIn(min = 48.dp)
            ) {
                Text(
                    stringResource(
                        if (expanded) R.string.closing_show_less else R.string.closing_more_required,
                        pendingShifts.size - 1
                    )
                )
            }
        }
        // The bar is shown during loading alongside whatever content is already there; nothing is
        // hidden while it runs.
        if (loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        state.problem?.let {
            Text(
                stringResource(it.messageResource),
                color = MaterialTheme.colorScheme.error
            )
        }
        // Drafts are listed before pending shifts. The per-shift test tag lets tests find a single
        // draft card.
        state.drafts.forEach { draft ->
            OutlinedCard(Modifier.fillMaxWidth().testTag("closing-draft-${draft.shiftId}")) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        stringResource(R.string.closing_saved),
                        style = MaterialTheme.typography.titleSmall
                    )
                    // The end time appears only once this shift's verification is loaded and has a
                    // non-null endedAt. It is formatted in the device locale as a medium date with
                    // a short time.
                    state.verifications[draft.shiftId]?.endedAt?.let {
                        Text(
                            DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                                .format(Date(it))
                        )
                    }
                    // The two arguments are the total photos in the draft and how many of them are
                    // uploaded, for example 4 and 1.
                    Text(
                        stringResource(
                            R.string.work_photo_status,
                            draft.photos.photos.size,
                            draft.uploaded.size
                        )
                    )
                    // Sending takes precedence over queued. A draft that is neither shows no
                    // status line.
                    when {
                        draft.sending -> Text(stringResource(R.string.closing_uncertain))
                        draft.queued -> Text(stringResource(R.string.closing_upload_queued))
                    }
                    // The submit button also appears while sending, relabelled as retry, so a send
                    // in an uncertain state can be resent.
                    if (draft.ready || draft.sending) Button(
                        { onSubmit(draft.shiftId) },
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !state.busy
                    ) {
                        Text(
                            stringResource(
                                if (draft.sending) R.string.closing_retry else R.string.closing_submit
                            )
                        )
                    }
                    // Review is offered only when the draft is not being sent.
                    if (!draft.sending) OutlinedButton(
                        { onInspect(draft.shiftId) },
                        Modifier.fillMaxWidth().heightIn(min = 48.dp),
                        enabled = !state.busy
                    ) { Text(stringResource(R.string.work_review_photos)) }
                }
            }
        }
        // This is the failure of the whole history load, with one shared refresh. Per-shift
        // failures are handled in the card below.
        if (historyFailed) {
            Text(stringResource(R.string.closing_load_error))
            OutlinedButton(
                onRefresh,
                Modifier.heightIn(min = 48.dp),
                enabled = !state.busy
            ) { Text(stringResource(R.string.work_refresh)) }
        }
        // Collapsed shows only the first pending shift. An empty list gives nothing.
        val visible = if (expanded) pendingShifts else pendingShifts.take(1)
        visible.forEach { shift ->
            val verification = state.verifications[shift.id]
            // A shift whose verification has closureReason "legacy" gets no card, but it still
            // counts in the size used by the toggle and the blocked notice. A null verification is
            // not equal to "legacy", so such a shift still gets a card.
            if (verification?.closureReason != "legacy") OutlinedCard(
                Modifier.fillMaxWidth()
                    .testTag("closing-history-${shift.id}")
            ) {
                Column(
                    Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT)
                            .format(Date(shift.endedAt)),
                        style = MaterialTheme.typography.titleSmall
                    )
                    // With no verification yet, membership in state.failed decides between an
                    // error with a refresh button and a loading message.
                    if (verification == null) {
                        Text(
                            stringResource(
                                if (shift.id in state.failed) R.string.closing_load_error
                                else R.string.closing_loading
                            )
                        )
                        if (shift.id in state.failed) OutlinedButton(
                            onRefresh,
                            Modifier.heightIn(min = 48.dp),
                            enabled = !state.busy
                        ) { Text(stringResource(R.string.work_refresh)) }
                    } else {
                        if (verification.closureReason == "automatic") Text(stringResource(R.string.closing_automatic))
                        Text(
                            stringResource(
                                R.string.closing_start_status,
                                stringResource(verification.start.status.label())
                            )
                        )
                        Text(
                            stringResource(
                                R.string.closing_end_status,
                                stringResource(verification.end.status.label())
                            )
                        )
                        // The inspect button needs canSubmit and no existing draft for this shift.
                        // When a draft exists, its card above already carries the buttons.
                        if (verification.canSubmit && state.drafts.none { it.shiftId == shift.id }) OutlinedButton(
                            { onInspect(shift.id) },
                            Modifier.fillMaxWidth().heightIn(min = 48.dp),
                            enabled = !state.busy
                        ) {
                            // A rejected end inspection is labelled as a retake. Any other end
                            // status is labelled as an add.
                            Text(
                                stringResource(
                                    if (verification.end.status == InspectionStatus.Rejected) {
                                        R.string.closing_retake
                                    } else R.string.closing_add
                                )
                            )
                        }
                    }
                }
            }
        }
        // This checks state.shifts, not pending, so shifts that are not pending also suppress the
        // empty text.
        if (!loading && !historyFailed && state.shifts.isEmpty() && state.drafts.isEmpty()) {
            Text(
                stringResource(R.string.closing_empty),
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}

/**
 * The when is an expression with no else branch, so adding an InspectionStatus value will not
 * compile until it is mapped here.
 */
private fun InspectionStatus.label() = when (this) {
    InspectionStatus.Missing -> R.string.closing_missing
    InspectionStatus.Pending -> R.string.closing_pending
    InspectionStatus.Approved -> R.string.closing_approved
    InspectionStatus.Rejected -> R.string.closing_rejected
}
