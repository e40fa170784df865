/*
 * Holds fixed composable lambdas that each show one string resource as Text, to be passed as
 * button or dialog content. Because they live in an object, each lambda is created once and the
 * same instance is handed out on every use.
 */
package com.teldavia.courier.tracking

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

@Suppress("unused")
object ComposableSingletonsTrackingCard {
    /**
     * The RowScope receiver lets these be passed where a slot expects Row-scoped content, such as
     * a button's label.
     */
    val surveyBeforeShiftButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.survey_before_shift))
    }
    val gpsReadConductButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.gps_read_conduct))
    }
    val trackingAgreeButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.tracking_agree))
    }
    val trackingDiscardButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.tracking_discard))
    }
    val trackingSettingsButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.tracking_settings))
    }
    val closeButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.close))
    }
    /**
     * Lacks the RowScope receiver, so it fits slots that take plain composable content.
     */
    val trackingDiscardConfirm: @Composable () -> Unit = @Composable {
        Text(stringResource(R.string.tracking_discard_confirm))
    }
    /**
     * Shows the same tracking_discard text as trackingDiscardButton but is a separate instance.
     */
    val trackingDiscardConfirmButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.tracking_discard))
    }
    val closeDialogButton: @Composable RowScope.() -> Unit = @Composable {
        Text(stringResource(R.string.close))
    }
}
