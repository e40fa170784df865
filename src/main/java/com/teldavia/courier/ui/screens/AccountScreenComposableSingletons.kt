/*
 * Holds each account-screen icon and text slot as a lambda built once, on first access to the
 * object, so callers pass the same instance on every recomposition instead of a new one. Each
 * lambda resolves its string through stringResource while composing, so the text follows the
 * current locale. Lambdas with a RowScope receiver fit row-shaped slots such as Material3 button
 * content, and the plain ones fit slots without a receiver.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.Settings
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.teldavia.courier.R

// Shared composable content slots for the account screen's icons and buttons.
internal object AccountScreenComposableSingletons {

    /**
     * The auth_back string doubles as the content description, so accessibility services can
     * announce the icon as a back action.
     */
    val backIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.auth_back)
        )
    }

    val settingsIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Settings,
            contentDescription = stringResource(R.string.settings_title)
        )
    }

    val signOutLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = stringResource(R.string.auth_sign_out),
        )
    }

    val changePasswordLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(
            text = stringResource(R.string.auth_change_password),
        )
    }

    /**
     * The icon's content description is null because the Text beside it already carries the
     * sign-out wording, and the 8 dp spacer keeps the two apart in the row.
     */
    val signOutContent: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.AutoMirrored.Filled.Logout,
            contentDescription = null,
        )
        androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.width(8.dp))
        androidx.compose.material3.Text(text = stringResource(R.string.auth_sign_out))
    }

    val signOutDialogTitle: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = stringResource(R.string.auth_sign_out))
    }

    val signOutDialogText: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = stringResource(R.string.auth_logout_hint))
    }

    /**
     * Shows the same auth_sign_out string as signOutLabel and signOutDialogTitle, but is kept as
     * its own RowScope lambda.
     */
    val signOutConfirmLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = stringResource(R.string.auth_sign_out))
    }

    val cancelLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = stringResource(R.string.auth_cancel))
    }

    val emailLabel: @Composable () -> Unit = {
        androidx.compose.material3.Text(text = stringResource(R.string.auth_email))
    }
}
