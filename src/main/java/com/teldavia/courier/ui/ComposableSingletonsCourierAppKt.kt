/*
 * Keeps three composable lambdas as shared values that are reused rather than rebuilt, and each
 * lambda renders one string resource as Text.
 */
package com.teldavia.courier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.teldavia.courier.R

internal object ComposableSingletonsCourierAppKt {
    /**
     * The RowScope receiver lets this lambda fill a Row-scoped content slot, and closeLabel has
     * the same shape.
     */
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.auth_back))
    }
    internal val noticeTitle: @Composable () -> Unit = {
        Text(stringResource(R.string.notice_title))
    }
    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }
}
