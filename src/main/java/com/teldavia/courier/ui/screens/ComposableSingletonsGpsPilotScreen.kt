/*
 * Keeps small composable lambdas as top-level values, so each is created once and then shared by
 * every screen that passes it as a content slot. Each lambda shows exactly one localized string
 * resource as Text. Those that take a RowScope fit row-based slots such as button content. The
 * others take no argument and fit plain slots.
 */
@file:Suppress("unused")

package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val gpsRefreshButtonContent = @Composable { it: RowScope ->
    Text(text = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.gps_refresh))
}

internal val accountButtonContent = @Composable { it: RowScope ->
    Text(text = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.auth_account))
}

/**
 * This one takes no RowScope, so it cannot be passed to a slot that expects row content.
 */
internal val supportEmailText = @Composable {
    Text(text = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.gps_support_email))
}

internal val historyButtonContent = @Composable { it: RowScope ->
    Text(text = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.gps_history))
}

/**
 * The title and confirm text are plain slots, while the withdraw and cancel labels below take a
 * RowScope.
 */
internal val withdrawQuestionTitle = @Composable {
    Text(text = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.gps_withdraw_question))
}

internal val withdrawConfirmText = @Composable {
    Text(text = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.gps_withdraw_confirm))
}

internal val withdrawButtonContent = @Composable { it: RowScope ->
    Text(text = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.gps_withdraw))
}

internal val cancelButtonContent = @Composable { it: RowScope ->
    Text(text = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.auth_cancel))
}
