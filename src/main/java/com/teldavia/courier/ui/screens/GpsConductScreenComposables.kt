/*
 * Supplies slot content for a GPS conduct screen: receiver-less lambdas for the title and icon
 * slots, and RowScope lambdas for button labels, each resolving its localized string at
 * composition.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

internal val gpsConductTitle: @Composable () -> Unit = { Text(text = stringResource(R.string.gps_conduct_title)) }
/**
 * Reuses the auth_back string as the accessibility description, and the AutoMirrored arrow flips
 * in right-to-left layouts.
 */
internal val gpsBackIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(R.string.auth_back)
    )
}
internal val gpsRefreshButtonText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.gps_refresh)) }
internal val gpsConductAgreeText: @Composable RowScope.() -> Unit = { Text(text = stringResource(R.string.gps_conduct_agree)) }
