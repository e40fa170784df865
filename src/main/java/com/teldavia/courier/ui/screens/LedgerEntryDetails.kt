/*
 * Shows one ledger entry's amount, its date, the active time of its shift when that time is known,
 * and a marker if the entry is voided.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.res.stringResource
import com.teldavia.courier.R
import com.teldavia.courier.business.ClosingInspectionState
import com.teldavia.courier.business.CourierSnapshot
import com.teldavia.courier.business.LedgerEntry

@Composable
internal fun ColumnScope.LedgerEntryDetails(
    row: LedgerEntry,
    snapshot: CourierSnapshot?,
    closing: State<ClosingInspectionState>,
) {
    Text(money(row.money), style = MaterialTheme.typography.titleLarge)
    Text(date(row.occurredAt))
    // Prefer the closed shift's active minutes, fall back to the live snapshot.
    val durable = closing.value.shifts.firstOrNull { it.id == row.shiftId }
    // This is null when neither the closing state nor the snapshot map has the shift, and then no
    // time line is shown.
    val minutes = durable?.activeMinutes ?: snapshot?.shiftMinutes?.get(row.shiftId)
    // Minutes are split into hours and a remainder; for example, 135 gives 2 and 15.
    if (minutes != null) Text(stringResource(R.string.parity_minutes, minutes / 60, minutes % 60))
    if (row.voided) Text(stringResource(R.string.work_voided))
}
