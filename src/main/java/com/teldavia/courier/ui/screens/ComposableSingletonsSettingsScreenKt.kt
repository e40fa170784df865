/*
 * Keeps fixed composable lambdas for settings: a headline item for a lazy list and two button
 * labels. Each resolves its text with stringResource when composed and is built once as an object
 * val.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

object ComposableSingletonsSettingsScreenKt {
    /**
     * The LazyItemScope receiver lets this be passed directly as the content of a lazy list item.
     */
    internal val settingsTitleItem: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = stringResource(R.string.settings_title),
            style = MaterialTheme.typography.headlineMedium
        )
    }

    internal val signInLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.auth_sign_in))
    }

    internal val closeLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.close))
    }
}
