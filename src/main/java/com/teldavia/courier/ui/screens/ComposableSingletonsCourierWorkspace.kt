/*
 * Fixed composable lambdas used as slot content in the courier workspace. Two draw nothing and one
 * draws a refresh icon.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

// Empty slot content.
internal val courierWorkspaceEmptyContent: @Composable () -> Unit = {}

// Empty slot content.
internal val courierWorkspaceSecondEmptyContent: @Composable () -> Unit = {}

/**
 * The content description reuses the work_refresh string, so screen readers announce that text for
 * the icon.
 */
internal val courierWorkspaceRefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.work_refresh))
}
