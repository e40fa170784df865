/*
 * Formats an amount in pence as pounds, using the default locale's currency style:
 * BigDecimal.valueOf(1234, 2) is 12.34, which prints as £12.34 in a UK locale.
 */
package com.teldavia.courier.ui.screens

import java.math.BigDecimal
import java.text.NumberFormat
import java.util.Currency

// Amounts are held in minor units (pence).
internal fun formatGbp(pence: Long): String =
    NumberFormat.getCurrencyInstance().apply {
        currency = Currency.getInstance("GBP")
    }.format(BigDecimal.valueOf(pence, 2))

internal fun formatGbp(pence: Int): String = formatGbp(pence.toLong())
