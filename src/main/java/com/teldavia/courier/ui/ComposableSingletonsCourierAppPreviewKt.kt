package com.teldavia.courier.ui

import androidx.compose.runtime.Composable
import com.teldavia.courier.model.initialCourierUiState

internal object ComposableSingletonsCourierAppPreviewKt {
    /**
     * The action callback is a no-op, so these previews ignore all input.
     */
    internal val smallPhonePreview: @Composable () -> Unit = {
        CourierApp(initialCourierUiState(), {})
    }
    internal val largePhoneDarkPreview: @Composable () -> Unit = {
        CourierApp(initialCourierUiState(), {})
    }
    /**
     * Starts from the same initial state but sets inspectionOpen, so this preview shows the inspection.
     */
    internal val inspectionPreview: @Composable () -> Unit = {
        CourierApp(initialCourierUiState().copy(inspectionOpen = true), {})
    }
}
