/*
 * Renders a Compose card that lists equipment deposit orders from a CourierWorkState. Each order
 * shows its amount, payment status, held balance, refunds and reserved amount, plus a pay button
 * when it has a checkout URL. The composable only reads state: the caller supplies a refresh
 * callback and a pay callback, and pay receives the checkout URL. While depositsLoading is true,
 * both buttons are disabled. Two private lookups turn status strings into string resources,
 * falling back to a review message for values they don't know.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R
import com.teldavia.courier.business.CourierWorkState

@Composable
fun EquipmentDepositCard(
    state: CourierWorkState,
    refresh: () -> Unit,
    pay: (String) -> Unit,
) {
    // The card is hidden only when deposits have loaded, report enabled as false and there is no
    // problem. A null deposits value (not yet loaded) or a problem flag still shows the card.
    if (state.deposits?.enabled == false && !state.depositsProblem) return
    Card(Modifier.fillMaxWidth()) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(stringResource(R.string.deposit_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.deposit_description))
            // The problem flag is checked first, so when it is set only the error text appears,
            // even if deposits already holds orders.
            when {
                state.depositsProblem -> Text(
                    stringResource(R.string.deposit_unavailable),
                    color = MaterialTheme.colorScheme.error,
                )

                state.deposits == null -> CircularProgressIndicator()
                else -> {
                    // With no orders, the forEach below draws nothing, so this message is the
                    // card's only content between the description and the refresh button.
                    if (state.deposits.orders.isEmpty()) Text(stringResource(R.string.deposit_empty))
                    state.deposits.orders.forEach { deposit ->
                        HorizontalDivider()
                        Text(
                            "${deposit.amountMinor.money()} · ${stringResource(paymentStatus(deposit.status))}",
                        )
                        // The held amount is the charge minus what has been refunded; for example,
                        // amountMinor 5000 with refundedMinor 2000 shows 3000 formatted as held.
                        // It is shown only for paid orders.
                        if (deposit.status == "paid")
                            Text(
                                stringResource(
                                    R.string.deposit_held,
                                    (deposit.amountMinor - deposit.refundedMinor).money(),
                                ),
                            )
                        // The pay button depends only on a checkout URL being present, not on the
                        // status.
                        deposit.checkoutUrl?.let { url ->
                            Button(
                                onClick = { pay(url) },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                                enabled = !state.depositsLoading,
                            ) {
                                Text(
                                    stringResource(R.string.deposit_pay, deposit.amountMinor.money()),
                                )
                            }
                        }
                        // An open order with no checkout URL cannot be paid from here, so the
                        // contact message is shown instead.
                        if (deposit.status == "open" && deposit.checkoutUrl == null)
                            Text(stringResource(R.string.deposit_contact))
                        deposit.refunds.forEach { refund ->
                            Text(
                                stringResource(
                                    R.string.deposit_refund,
                                    refund.amountMinor.money(),
                                    stringResource(refundStatus(refund.status)),
                                ),
                            )
                        }
                        // Reserved amounts of zero or below are not shown.
                        if (deposit.reservedMinor > 0)
                            Text(stringResource(R.string.deposit_reserved, deposit.reservedMinor.money()))
                        if (
                            deposit.refunds.any {
                                it.status in setOf(
                                    "failed",
                                    "canceled",
                                    "requires_action",
                                    "review",
                                )
                            }
                        )
                            // The contact message appears at most once per deposit, however many
                            // refunds are in one of the listed states. A deposit that is open
                            // without a URL and also has such a refund shows it twice.
                            Text(stringResource(R.string.deposit_contact))
                    }
                }
            }
            // Refresh stays visible in every branch, including the problem and loading states, so
            // the user can retry.
            OutlinedButton(
                onClick = refresh,
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = !state.depositsLoading,
            ) { Text(stringResource(R.string.deposit_refresh)) }
            Text(
                stringResource(R.string.deposit_confirmation),
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

// Amounts are held in minor units (pence).
private fun Long.money(): String = formatGbp(this)

/**
 * Any status not listed, including an empty string, maps to the review message.
 */
private fun paymentStatus(value: String) =
    when (value) {
        "creating" -> R.string.deposit_creating
        "open" -> R.string.deposit_open
        "processing" -> R.string.deposit_processing
        "paid" -> R.string.deposit_paid
        "failed" -> R.string.deposit_failed
        "expired" -> R.string.deposit_expired
        else -> R.string.deposit_review
    }

/**
 * Refund statuses not listed, such as "review", fall through to the generic review message.
 */
private fun refundStatus(value: String) =
    when (value) {
        "creating" -> R.string.deposit_refund_creating
        "pending" -> R.string.deposit_refund_pending
        "succeeded" -> R.string.deposit_refund_succeeded
        "failed" -> R.string.deposit_refund_failed
        "canceled" -> R.string.deposit_refund_canceled
        "requires_action" -> R.string.deposit_refund_requires_action
        else -> R.string.deposit_refund_review
    }
