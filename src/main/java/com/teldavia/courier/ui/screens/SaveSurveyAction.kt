/*
 * Packages the survey save as a function object, so it can be passed wherever a plain () -> Unit
 * callback is expected.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.runtime.MutableState
import com.teldavia.courier.business.SignupSurvey
import kotlinx.coroutines.CoroutineScope

// Action that runs the survey save with the screen's current state.
internal class SaveSurveyAction(
    private val onClose: () -> Unit,
    private val scope: CoroutineScope,
    private val draft: MutableState<SurveyDraft?>,
    private val saving: MutableState<Boolean>,
    private val confirmExit: MutableState<Boolean>,
    private val error: MutableState<Int?>,
    private val saveAnswers: suspend (SignupSurvey) -> SignupSurvey,
    private val load: suspend () -> SignupSurvey,
) : () -> Unit {
    /**
     * Every call forwards the same captured callbacks, scope and state holders to saveSurvey in
     * one fixed argument order.
     */
    override fun invoke() {
        saveSurvey(onClose, scope, draft, saving, confirmExit, error, saveAnswers, load)
    }
}
