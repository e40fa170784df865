/*
 * Shows a short, dismissible snackbar inviting the courier to the survey, and suspends until the
 * snackbar closes.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.runtime.MutableState

internal suspend fun gpsPilotSurveyInvitation(
    surveyInvitation: SnackbarHostState,
    surveyLabel: String,
    openLabel: String,
    selectTab: (WorkTab) -> Unit,
    surveyOpen: MutableState<Boolean>,
) {
    val result = surveyInvitation.showSnackbar(
        surveyLabel,
        openLabel,
        withDismissAction = true,
        duration = SnackbarDuration.Short,
    )
    // Only tapping the action does anything: it selects the Settings tab, then marks the survey
    // open. A dismiss or a timeout leaves both unchanged.
    if (result == SnackbarResult.ActionPerformed) {
        selectTab(WorkTab.Settings)
        surveyOpen.value = true
    }
}
