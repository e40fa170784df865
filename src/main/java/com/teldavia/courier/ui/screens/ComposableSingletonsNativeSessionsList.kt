/*
 * Keeps the refresh button label as a shared top-level composable lambda that takes a RowScope,
 * for use in row-based button slots.
 */
@file:Suppress("unused")

package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val workRefreshButtonContent = @Composable { it: RowScope ->
    Text(text = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.work_refresh))
}
