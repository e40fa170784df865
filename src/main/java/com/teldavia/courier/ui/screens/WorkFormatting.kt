/*
 * Turns work-screen values into display text or string resource ids. Money, timestamps and day
 * names use the device's first configured locale. Those three helpers read LocalConfiguration, so
 * they can only be called during composition. The ledger and problem mappers return resource ids
 * that callers resolve.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R
import com.teldavia.courier.business.Money
import com.teldavia.courier.business.OperationsProblem
import java.text.DateFormat
import java.text.NumberFormat
import java.time.DayOfWeek
import java.time.format.TextStyle
import java.util.Currency
import java.util.Date

@Composable
private fun WorkCardContent(title: String, content: @Composable ColumnScope.() -> Unit) {
    // Content runs inside this column, so each child it emits is spaced 8dp from the title and
    // from the others.
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant)
        content()
    }
}

@Composable
fun money(value: Money): String {
    val locale = LocalConfiguration.current.locales[0]
    // A value without a currency shows a dash rather than a number with no unit.
    val currency = value.currency ?: return "—"
    // Currency.getInstance throws for codes it does not know. In that case the plain amount and
    // raw code are shown, for example "12.50 XYZ".
    return runCatching {
        NumberFormat.getCurrencyInstance(locale).apply {
            setCurrency(Currency.getInstance(currency))
        }.format(value.amount)
    }.getOrElse { "${value.amount.toPlainString()} $currency" }
}

/**
 * Shows a medium-length date with a short time in the device locale.
 */
@Composable
internal fun date(epochMillis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, LocalConfiguration.current.locales[0])
        .format(Date(epochMillis))

/**
 * Any type not listed falls back to the adjustment label.
 */
internal fun ledgerType(type: String): Int = when (type) {
    "accrual" -> R.string.work_accrual
    "payout" -> R.string.work_payout
    "bonus" -> R.string.work_bonus
    else -> R.string.work_adjustment
}

val OperationsProblem.messageResource: Int
    get() = when (this) {
        OperationsProblem.Network -> R.string.work_network_error
        OperationsProblem.ClosingPhotosRequired -> R.string.closing_start_blocked
        OperationsProblem.BagOffline -> R.string.work_bag_offline
        OperationsProblem.NoBag -> R.string.work_no_bag
        OperationsProblem.RateLimited -> R.string.work_rate_limited
        OperationsProblem.Forbidden -> R.string.work_auth_required
        OperationsProblem.Storage -> R.string.photo_save_error
        OperationsProblem.DamagedPhotos -> R.string.photo_recovery_error
        OperationsProblem.ShiftUncertain -> R.string.work_shift_uncertain
        // Both problems show the same conflict message.
        OperationsProblem.Conflict,
        OperationsProblem.AlreadyActive,
            -> R.string.work_conflict
        OperationsProblem.InvalidRequest -> R.string.work_invalid_request
        OperationsProblem.Unavailable -> R.string.server_unavailable
    }

// Maps a three-letter day key to the localized full day name; unknown keys are returned unchanged.
@Composable
internal fun dayName(value: String): String {
    // Matching is case-insensitive on the first three letters of the enum name. "tue" and "TUE"
    // give Tuesday, but a full name like "tuesday" matches nothing.
    val entry = DayOfWeek.entries.firstOrNull { it.name.take(3).equals(value, ignoreCase = true) }
    return entry?.getDisplayName(TextStyle.FULL, LocalConfiguration.current.locales[0]) ?: value
}
