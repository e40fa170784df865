package com.teldavia.courier.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.teldavia.courier.R

/**
 * Each lambda is stored once, so every caller gets the same instance across recompositions instead
 * of a fresh allocation.
 */
internal object ComposableSingletonsCourierAppKt {
    internal val `lambda$-622659695`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.auth_back))
    }
    internal val `lambda$1597267966`: @Composable () -> Unit = {
        Text(stringResource(R.string.notice_title))
    }
    internal val `lambda$1998951159`: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.close))
    }
}
