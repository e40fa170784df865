/*
 * Defines a RowScope lambda that matches the content slot of Material3 buttons and shows the
 * localized deposit refresh label.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

internal val depositRefreshButtonText: @Composable RowScope.() -> Unit = {
    Text(text = stringResource(id = R.string.deposit_refresh))
}
