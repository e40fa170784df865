/*
 * Three Compose previews render CourierApp from initialCourierUiState with an empty lambda as the
 * second argument, differing only in dark theme or an open inspection state.
 */
package com.teldavia.courier.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.tooling.preview.Preview
import com.teldavia.courier.model.initialCourierUiState
import com.teldavia.courier.ui.theme.PixelCourierTheme

@Preview
@Composable
private fun SmallPhonePreview() {
    PixelCourierTheme {
        CourierApp(initialCourierUiState(), {})
    }
}

@Preview
@Composable
private fun LargePhoneDarkPreview() {
    // darkTheme = true is the only difference from the first preview.
    PixelCourierTheme(darkTheme = true) {
        CourierApp(initialCourierUiState(), {})
    }
}

@Preview
@Composable
private fun InspectionPreview() {
    PixelCourierTheme {
        // copy keeps every other initial field and only turns inspectionOpen on.
        CourierApp(initialCourierUiState().copy(inspectionOpen = true), {})
    }
}
