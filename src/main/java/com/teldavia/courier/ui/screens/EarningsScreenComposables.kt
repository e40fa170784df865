/*
 * Keeps heading content as LazyItemScope lambdas, so a lazy list can pass them directly as item
 * content.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

/**
 * Emits two Texts with no wrapping layout, so their placement depends on how the lazy list lays
 * out an item's children; the subtitle is dimmed through onSurfaceVariant.
 */
internal val earningsTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
    text = stringResource(R.string.earnings_title),
    style = MaterialTheme.typography.headlineMedium
)
    Text(
    text = stringResource(R.string.earnings_subtitle),
    color = MaterialTheme.colorScheme.onSurfaceVariant,
    style = MaterialTheme.typography.bodyLarge
)
}
internal val activityTitle: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = stringResource(R.string.activity_title),
        style = MaterialTheme.typography.titleLarge
    )
}
