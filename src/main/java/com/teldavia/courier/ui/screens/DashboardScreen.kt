/*
 * Draws the courier home tab from one CourierUiState and sends button taps upward through
 * onAction, keeping no state of its own. DashboardScreen builds a scrolling list of items, and the
 * bag and shift sections are wrapped in DashboardCard, which gives them a shared title, padding
 * and spacing. Every text is read from state on each recomposition, so the screen only changes
 * when the caller passes a new state. PrototypePill is internal, so other files in the module can
 * use it.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R
import com.teldavia.courier.model.CourierAction
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.ShiftStatus

/**
 * Home tab of the preview app: the courier, the bag, where it goes back and the shift. Start and
 * end only send their actions; the reducer decides what they do.
 */
@Composable
fun DashboardScreen(state: CourierUiState, onAction: (CourierAction) -> Unit, modifier: Modifier = Modifier) {
    // LazyColumn composes items only as they scroll into view. spacedBy puts the 16.dp gap between
    // items, while contentPadding pads the list as a whole.
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Passes an existing composable value as this item's content instead of building a new
        // lambda here.
        item(content = dashboardPrototypePillItem)
        // Name and email share one item, so they scroll as a unit.
        item {
            Text(state.courierName, style = MaterialTheme.typography.headlineMedium)
            Text(state.courierEmail, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        item {
            DashboardCard(stringResource(R.string.bag_title)) {
                Text(state.bagSerial, style = MaterialTheme.typography.bodyLarge)
                // The online flag chooses between two status strings; with bagOnline false this
                // shows status_bag_offline, and the error-coloured action line below also appears.
                Text(stringResource(if (state.bagOnline) R.string.status_bag_online else R.string.status_bag_offline))
                // The battery value fills the resource's format argument, so 85 is inserted into
                // battery_percent.
                Text(stringResource(R.string.battery_percent, state.bagBatteryPercent))
                if (state.bagOnline) {
                    Text(stringResource(R.string.signal_good))
                } else {
                    Text(stringResource(R.string.bag_offline_action), color = MaterialTheme.colorScheme.error)
                }
                Text(stringResource(R.string.return_to, state.returnHubName))
                Text(stringResource(R.string.return_due, state.returnDueTime))
            }
        }
        item {
            DashboardCard(stringResource(R.string.current_shift)) {
                // Only ShiftStatus.Active counts as on shift; every other status shows
                // not_on_shift.
                Text(stringResource(if (state.shiftStatus == ShiftStatus.Active) R.string.started_just_now else R.string.not_on_shift))
                // This button sends OpenInspection rather than a start action, and it is drawn
                // whatever the shift status. Tests find it by the "start-shift" tag.
                Button(
                    onClick = { onAction(CourierAction.OpenInspection) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("start-shift"),
                ) { Text(stringResource(R.string.start_shift)) }
                Text(
                    stringResource(R.string.inspection_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                // End uses the outlined style with a lower 48.dp minimum height and is also drawn
                // in every shift status.
                OutlinedButton(
                    onClick = { onAction(CourierAction.EndShift) },
                    modifier = Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag("end-shift"),
                ) { Text(stringResource(R.string.end_shift)) }
            }
        }
    }
}

@Composable
internal fun PrototypePill() {
    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        color = MaterialTheme.colorScheme.tertiaryContainer,
    ) {
        Text(
            stringResource(R.string.prototype_notice),
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Shared card frame: the title comes first, then the caller's content in the same column, so the
 * content's children get the 8.dp spacing and 20.dp padding.
 */
@Composable
private fun DashboardCard(title: String, content: @Composable () -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}
