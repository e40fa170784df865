/*
 * Fixed composable lambdas that supply Text labels for the custody condition card: refresh,
 * previous and next photo, and close. The RowScope receiver lets each one fill any RowScope
 * content slot.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

internal val custodyConditionRefreshLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.deposit_refresh))
}

/**
 * The previous and next labels are separate lambdas, so each photo-stepping control carries its
 * own string.
 */
internal val custodyConditionPreviousPhotoLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.previous_photo))
}

internal val custodyConditionNextPhotoLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.next_photo))
}

internal val custodyConditionCloseLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.close))
}

/**
 * Shows deposit_refresh, the same string as the first refresh label above.
 */
internal val custodyConditionSecondRefreshLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.deposit_refresh))
}
