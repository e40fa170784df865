/*
 * Describes one answer slot; no choices means free text.
 */
package com.teldavia.courier.business

data class SurveyField(
    val key: String,
    val label: Int,
    val choices: List<String> = emptyList(),
    val choiceLabels: Int? = null,
    val multiple: Boolean = false,
    val limit: Int = choices.size,
)
