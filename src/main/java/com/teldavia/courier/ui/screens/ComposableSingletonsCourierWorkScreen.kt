/*
 * Holds fixed pieces of Compose UI for the courier work screen as shared lambda values, so callers
 * reuse one instance instead of building a new lambda on each recomposition. Each value resolves
 * its string resource and theme styling only when composed, so output follows the current locale
 * and theme. The receiver type decides where a value fits: plain slots, lazy list items or button
 * rows.
 */
@file:Suppress("MagicNumber", "ktlint:standard:function-naming")

package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

object ComposableSingletonsCourierWorkScreenKt {
        /**
         * With no receiver, this fits any plain composable slot, such as dialog text.
         */
        internal val photoSaveErrorText: @Composable () -> Unit = { Text(stringResource(R.string.photo_save_error)) }

        /**
         * The LazyItemScope receiver lets this be passed straight as the content of a lazy list
         * item.
         */
        internal val emptyHubsItem: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.work_empty_hubs)) }

        /**
         * The colour comes from the surrounding MaterialTheme's error colour, read at composition
         * time.
         */
        internal val pendingEndItem: @Composable LazyItemScope.() -> Unit = {
            Text(stringResource(R.string.work_pending_end), color = MaterialTheme.colorScheme.error)
        }

        internal val noDataItem: @Composable LazyItemScope.() -> Unit = { Text(stringResource(R.string.work_no_data)) }

        internal val historyTitleItem: @Composable LazyItemScope.() -> Unit = {
            Text(stringResource(R.string.work_history), style = MaterialTheme.typography.titleLarge)
        }

        internal val hubsTitleItem: @Composable LazyItemScope.() -> Unit = {
            Text(stringResource(R.string.work_hubs), style = MaterialTheme.typography.headlineMedium)
        }

        internal val emptyHistoryItem: @Composable LazyItemScope.() -> Unit = {
            Text(stringResource(R.string.work_empty_history))
        }

        /**
         * No progress value is given, so the bar runs indeterminately across the full width.
         */
        internal val progressItem: @Composable LazyItemScope.() -> Unit = {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }

        internal val noExternalAppText: @Composable () -> Unit = { Text(stringResource(R.string.work_no_external_app)) }

        /**
         * The RowScope receiver matches the content slot of Material3 buttons.
         */
        internal val callButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.work_call)) }

        internal val routeButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.work_route)) }

        internal val externalAppCloseButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }

        internal val moreButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.work_more)) }

        /**
         * Shows the same text as externalAppCloseButtonContent but is a separate value for the
         * photo error dialog.
         */
        internal val photoErrorCloseButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.close)) }

        internal val reviewPhotosButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.work_review_photos)) }

        internal val depositButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.deposit_title)) }
}
