/*
 * Draws one payout row of a lazy list: the payout's send time, filled into the gps_payout_sent
 * string, sits beside the money(payout.money) text, and a divider follows.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.teldavia.courier.R
import com.teldavia.courier.business.CourierPayout

import java.text.DateFormat
import java.util.Date

@Composable
fun LazyItemScope.GpsPayoutHistoryItem(
    items: List<CourierPayout>,
    index: Int,
    date: DateFormat
) {
    // The caller passes the whole list and an index, so index must be in range or this throws
    // IndexOutOfBoundsException.
    val payout = items[index]
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(vertical = 8.dp)
            // Reads the row's texts out as one item.
            .semantics(mergeDescendants = true) {},
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Date reads occurredAt as milliseconds since the epoch, and weight(1f) gives this text
        // all the width the amount leaves, so the amount stays at the row's end.
        Text(
            stringResource(R.string.gps_payout_sent, date.format(Date(payout.occurredAt))),
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodyLarge
        )
        Text(money(payout.money), style = MaterialTheme.typography.titleMedium)
    }
    // This sits outside the Row, so a divider follows every item, the last one included.
    HorizontalDivider()
}
