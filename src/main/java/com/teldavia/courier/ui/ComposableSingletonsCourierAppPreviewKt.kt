package com.teldavia.courier.ui

import androidx.compose.runtime.Composable
import com.teldavia.courier.model.initialCourierUiState

internal object ComposableSingletonsCourierAppPreviewKt {
    /**
     * The action callback is a no-op, so these previews ignore all input.
     */
    internal val `lambda$-66089214`: @Composable () -> Unit = {
        val state = initialCourierUiState()

        CourierApp(state, {})
    }
    internal val `lambda$-1413636768`: @Composable () -> Unit = {
        val state = initialCourierUiState()

        CourierApp(state, {})
    }
    /**
     * Starts from the same initial state but sets viewExchanges, so this preview shows that view.
     */
    internal val `lambda$-7431147`: @Composable () -> Unit = {
        val state = initialCourierUiState().copy(inspectionOpen = true)

        CourierApp(state, {})
    }
}
