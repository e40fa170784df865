/*
 * Fixed composable lambdas that supply button label text for the closing inspection screens. Each
 * one reads a string resource at composition, so the text follows the current locale.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

internal val closingInspectionReviewPhotosLabel: @Composable RowScope.() -> Unit = {
    Text(
        text = stringResource(R.string.work_review_photos),
    )
}

internal val closingInspectionRefreshLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.work_refresh))
}

/**
 * Renders the same work_refresh text as the label above, so editing that resource changes both.
 */
internal val closingInspectionSecondRefreshLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.work_refresh))
}
