/*
 * Pairs a survey field with its section number and optional follow-up.
 */
package com.teldavia.courier.business

data class SurveyQuestion(val field: SurveyField, val section: Int, val followUp: SurveyFollowUp? = null)
