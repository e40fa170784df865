/*
 * Renders a hub's address, an optional distance, its opening hours and call and route buttons
 * inside a column. Both buttons build an Intent and pass it to openExternal along with the shared
 * externalFailed state.
 */
package com.teldavia.courier.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R
import com.teldavia.courier.business.Hub
import com.teldavia.courier.business.distanceKm

@Composable
internal fun ColumnScope.HubCardDetails(
    hub: Hub,
    hubLocation: HubLocationState,
    context: Context,
    externalFailed: MutableState<Boolean>,
) {
    Text(hub.address)
    // The distance line appears only once hubLocation has a point; while that point is null, the
    // line is skipped.
    hubLocation.point?.let { Text(stringResource(R.string.parity_distance, hub.distanceKm(it))) }
    // Each hours entry becomes one line, with the day turned into a name by dayName.
    hub.hours.forEach { (day, value) -> Text("${dayName(day)}: $value") }
    Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        // The call button is disabled when the phone is blank, so a tel URI without a number is
        // never sent.
        OutlinedButton(
            onClick = { openExternal(context, externalFailed, Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", hub.phone, null))) },
            enabled = hub.phone.isNotBlank(),
        ) { Text(stringResource(R.string.work_call)) }
        // The route button has no enabled condition. Its geo URI carries the coordinates, with the
        // URL-encoded address as the query.
        OutlinedButton(
            onClick = {
                val uri = "geo:${hub.latitude},${hub.longitude}?q=${Uri.encode(hub.address)}"
                openExternal(context, externalFailed, Intent(Intent.ACTION_VIEW, Uri.parse(uri)))
            },
        ) { Text(stringResource(R.string.work_route)) }
    }
}
