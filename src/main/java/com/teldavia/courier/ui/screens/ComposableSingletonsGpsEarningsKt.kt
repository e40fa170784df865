/*
 * Holds fixed composable lambdas as properties of one object, so each instance is created once and
 * can be reused wherever a slot needs it. Each one reads its text from string resources when it
 * composes, so the text follows the current locale and configuration. The receiver type of each
 * lambda sets where it can be invoked: LazyItemScope ones only inside lazy list items, RowScope
 * ones only in row-bodied content, and receiverless ones in any plain slot.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R

/** Shared, stateless composable content used by the GPS earnings screen. */
object ComposableSingletonsGpsEarningsKt {
    /**
     * With no receiver, this fits any plain composable slot, such as a tab's text.
     */
    internal val shiftsTabLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.gps_earnings_shifts),
        )
    }

    internal val payoutsTabLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.gps_earnings_payouts),
        )
    }

    /**
     * Drawn in the theme's error color so the warning stands apart from normal list text.
     */
    internal val staleBanner: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.gps_load_error),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val notApprovedBanner: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.gps_test_only),
            color = MaterialTheme.colorScheme.error,
        )
    }

    internal val infoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Outlined.HelpOutline,
            contentDescription = stringResource(R.string.gps_show_rules),
        )
    }

    /**
     * The 24 dp top padding spaces the notice from content above it, and historyNotLoadedNotice
     * uses the same gap.
     */
    internal val noShiftsNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.gps_history_empty),
            modifier = Modifier.padding(top = 24.dp),
        )
    }

    /**
     * The RowScope receiver matches content slots that lay out their body in a row, as a Material
     * 3 button does.
     */
    internal val loadMoreLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.work_more),
        )
    }

    internal val historyNotLoadedNotice: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.gps_history_unavailable),
            modifier = Modifier.padding(top = 24.dp),
        )
    }

    /**
     * No progress value is passed, so the indicator is indeterminate and animates until it is
     * removed from composition.
     */
    internal val loadingIndicator: @Composable LazyItemScope.() -> Unit = {
        LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth(),
        )
    }

    internal val openChatLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(R.string.gps_contact_support),
        )
    }

    /**
     * Vertical padding adds 12 dp above and below only, leaving horizontal placement to the
     * caller.
     */
    internal val supportEmailLabel: @Composable () -> Unit = {
        Text(
            text = stringResource(R.string.gps_support_email),
            modifier = Modifier.padding(vertical = 12.dp),
        )
    }
}
