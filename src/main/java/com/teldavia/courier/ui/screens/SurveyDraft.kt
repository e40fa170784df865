/*
 * Holds a loaded survey together with its in-progress answer edits.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.business.SignupSurvey

internal data class SurveyDraft(
    val base: SignupSurvey,
    val edited: Map<String, List<String>> = base.answers
) {
    /**
     * Map equality compares contents, so reverting an edit clears dirty.
     */
    val dirty: Boolean get() = edited != base.answers
}
