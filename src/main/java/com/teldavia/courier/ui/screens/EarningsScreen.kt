/*
 * Renders two balances and a fixed activity list, turning each pence amount into text through
 * formatGbp, which scales by two decimal places and formats the result as GBP. The balances come
 * from the CourierUiState passed in, while the rows come from the file-level list, so only the
 * balance card follows state changes. Each ActivityItem supplies resource ids for its label and
 * day, a signed pence amount and an icon, and these map one-to-one onto the ListItem slots.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountBalance
import androidx.compose.material.icons.filled.DeliveryDining
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R
import com.teldavia.courier.model.CourierUiState

// The preview's sample activity; the state carries only the two balances.
private val previewActivity = listOf(
    ActivityItem(R.string.shift_earnings, R.string.today, 4250, Icons.Filled.DeliveryDining),
    ActivityItem(R.string.bonus, R.string.yesterday, 500, Icons.Filled.Star),
    ActivityItem(R.string.paid_out, R.string.yesterday, -12000, Icons.Filled.AccountBalance),
)

/**
 * Earnings tab of the preview app: the payout and deposit balances, then the recent activity.
 */
@Composable
fun EarningsScreen(state: CourierUiState, modifier: Modifier = Modifier) {
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        // Passes an existing composable value as the item content, as activityTitle does further
        // down.
        item(content = earningsTitle)
        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(stringResource(R.string.balance_available), style = MaterialTheme.typography.labelLarge)
                    // The payout is held in pence, so 4250 becomes 42.50 and shows as "£42.50" in
                    // a UK locale. headlineLarge makes it the most prominent figure.
                    Text(formatGbp(state.availablePayoutPence), style = MaterialTheme.typography.headlineLarge)
                    Text(stringResource(R.string.balance_deposit), style = MaterialTheme.typography.labelLarge)
                    // The deposit uses the same pence-to-GBP formatting but the smaller titleLarge
                    // style.
                    Text(formatGbp(state.depositPence), style = MaterialTheme.typography.titleLarge)
                }
            }
        }
        item(content = activityTitle)
        // No key is given, so rows are identified by position. Negative amounts keep their sign
        // through formatGbp, so the -12000 payout row shows a negative 120.00.
        items(previewActivity) { activity ->
            ListItem(
                headlineContent = { Text(stringResource(activity.labelRes)) },
                supportingContent = { Text(stringResource(activity.whenRes)) },
                leadingContent = { Icon(activity.icon, contentDescription = null) },
                trailingContent = { Text(formatGbp(activity.amountPence)) },
            )
        }
    }
}
