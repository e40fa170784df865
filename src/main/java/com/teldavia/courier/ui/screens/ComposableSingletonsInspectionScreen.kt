/*
 * Keeps one close-icon composable as a shared top-level value, so it is created once and reused.
 */
@file:Suppress("unused")

package com.teldavia.courier.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal val closeIconContent = @Composable {
    // The description comes from a string resource, so accessibility services read it in the
    // user's language.
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = androidx.compose.ui.res.stringResource(com.teldavia.courier.R.string.close)
    )
}
