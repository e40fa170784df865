/*
 * Keeps the camera screen's close icon and three button labels as lambdas created once, on first
 * access to the object, so the same instances are reused across recompositions. Each label's text
 * is looked up through stringResource while composing.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

// Shared composable content slots for the camera screen's icons and buttons.
internal object CameraScreenComposableSingletons {

    /**
     * The close string serves as the icon's content description, so screen readers can announce
     * the icon.
     */
    val closeIcon: @Composable () -> Unit = {
        androidx.compose.material3.Icon(
            imageVector = Icons.Filled.Close,
            contentDescription = stringResource(R.string.close),
        )
    }

    val retryLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = stringResource(R.string.retry))
    }

    val allowCameraLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = stringResource(R.string.allow_camera))
    }

    val openSettingsLabel: @Composable RowScope.() -> Unit = {
        androidx.compose.material3.Text(text = stringResource(R.string.open_settings))
    }
}
