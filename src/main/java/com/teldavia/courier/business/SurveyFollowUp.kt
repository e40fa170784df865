/*
 * Adds a field shown when the main answer includes any showFor value.
 */
package com.teldavia.courier.business

data class SurveyFollowUp(
    val showFor: Set<String>,
    val field: SurveyField,
)
