/*
 * Wraps the survey save as a no-argument function object. The constructor captures the screen's
 * callbacks, coroutine scope and state holders, and each invocation hands all of them to
 * saveSurvey.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.runtime.MutableState
import com.teldavia.courier.business.SignupSurvey
import kotlinx.coroutines.CoroutineScope

// Action that runs the survey save with the screen's current state.
internal class DiscardDialogSaveAction(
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
     * The state holders themselves are kept, not their values, so every call works on the same
     * state the screen reads and changes.
     */
    override fun invoke() {
        saveSurvey(onClose, scope, draft, saving, confirmExit, error, saveAnswers, load)
    }
}
