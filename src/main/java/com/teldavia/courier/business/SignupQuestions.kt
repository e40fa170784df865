/*
 * Defines the ordered signup survey questions and the helpers that work on an answer map, which
 * maps each field key to its selected values. Each question wraps one field and may carry a
 * follow-up field, which counts as shown only while the main answer contains one of its trigger
 * values. Keys must stay unique across main and follow-up fields because every answer shares one
 * map. The helpers find the first unanswered required question, apply one edit while dropping a
 * follow-up that is no longer shown, and merge edits onto newer answers.
 */
package com.teldavia.courier.business

import com.teldavia.courier.R

/**
 * SignupSurvey writes this value and rejects stored JSON whose version differs.
 */
const val SIGNUP_SURVEY_VERSION = 1
/**
 * Counted in code points when free-text answers are parsed.
 */
const val SURVEY_TEXT_LIMIT = 500

/**
 * Builds a single-choice field whose choices keep the order given in the vararg.
 */
private fun single(
    key: String,
    label: Int,
    labels: Int,
    vararg choices: String,
) = SurveyField(key, label, choices.toList(), labels)

/**
 * The limit defaults to the number of choices, so there is no cap unless one is given, as with
 * area_choice's 3.
 */
private fun multiple(
    key: String,
    label: Int,
    labels: Int,
    choices: Array<String>,
    limit: Int = choices.size,
) = SurveyField(key, label, choices.toList(), labels, multiple = true, limit = limit)

/**
 * The order matters: firstMissingRequiredQuestion returns an index into this list. Fields built
 * without choices are free text.
 */
val signupQuestions = listOf(
    SurveyQuestion(SurveyField("motivation", R.string.survey_motivation), R.string.survey_earnings),
    SurveyQuestion(SurveyField("minimum_extra_pay", R.string.survey_minimum_extra_pay), R.string.survey_earnings),
    SurveyQuestion(
        single("pay_preference", R.string.survey_pay_preference, R.array.survey_pay_options, "hourly", "per_delivery", "weekly", "other", "no_preference"),
        R.string.survey_earnings,
    ),
    SurveyQuestion(
        single("other_earnings", R.string.survey_other_earnings, R.array.survey_yes_no, "yes", "no"),
        R.string.survey_earnings,
        SurveyFollowUp(setOf("yes"), SurveyField("other_earnings_how", R.string.survey_other_earnings_how)),
    ),
    SurveyQuestion(
        multiple("bag_concerns", R.string.survey_bag_concerns, R.array.survey_bag_concerns_options, arrayOf("heavy", "size", "safety", "charging", "platforms", "phone", "deposit", "pay", "other")),
        R.string.survey_bag,
        SurveyFollowUp(setOf("other"), SurveyField("bag_concerns_other", R.string.survey_describe_other)),
    ),
    SurveyQuestion(
        single("deposit_willingness", R.string.survey_deposit, R.array.survey_yes_no_maybe, "yes", "no", "maybe"),
        R.string.survey_bag,
        SurveyFollowUp(setOf("no", "maybe"), multiple("deposit_barriers", R.string.survey_deposit_barriers, R.array.survey_deposit_options, arrayOf("upfront", "refund", "damage", "terms", "oppose", "other"))),
    ),
    SurveyQuestion(
        single("charging_problem", R.string.survey_charging, R.array.survey_charging_options, "no", "maybe", "yes"),
        R.string.survey_bag,
    ),
    SurveyQuestion(
        single("bag_interest", R.string.survey_bag_interest, R.array.survey_interest_options, "very", "quite", "unsure", "not_very", "not_interested"),
        R.string.survey_bag,
    ),
    SurveyQuestion(
        multiple("working_time_factors", R.string.survey_time_factors, R.array.survey_time_options, arrayOf("demand", "pay", "plans", "weather", "target", "tired", "fixed", "other")),
        R.string.survey_work,
    ),
    SurveyQuestion(
        single("weekly_variation", R.string.survey_weekly_variation, R.array.survey_weekly_options, "same", "sometimes", "very"),
        R.string.survey_work,
        SurveyFollowUp(setOf("sometimes", "very"), SurveyField("weekly_variation_why", R.string.survey_weekly_why)),
    ),
    SurveyQuestion(
        multiple("area_choice", R.string.survey_area_choice, R.array.survey_area_options, arrayOf("demand", "pay", "home", "familiar", "bonuses", "fixed", "other"), 3),
        R.string.survey_work,
        SurveyFollowUp(setOf("other"), SurveyField("area_choice_other", R.string.survey_describe_other)),
    ),
    SurveyQuestion(
        multiple("area_move", R.string.survey_area_move, R.array.survey_move_options, arrayOf("demand", "pay", "app", "destination", "crowding", "routine", "stay", "other")),
        R.string.survey_work,
        SurveyFollowUp(setOf("other"), SurveyField("area_move_other", R.string.survey_describe_other)),
    ),
)

/**
 * Only these main fields are checked by firstMissingRequiredQuestion, so motivation,
 * minimum_extra_pay, bag_concerns and every follow-up may stay empty.
 */
val firstShiftSurveyFields = setOf("pay_preference", "other_earnings", "deposit_willingness", "charging_problem", "bag_interest", "working_time_factors", "weekly_variation", "area_choice", "area_move")
/**
 * This is false when there is no follow-up or no answer. For example, deposit_willingness
 * ["maybe"] shows deposit_barriers.
 */
fun SurveyQuestion.showsFollowUp(answers: Map<String, List<String>>) = followUp?.showFor?.any { it in answers[field.key].orEmpty() } == true

/**
 * Returns -1 once every required field has a non-empty answer.
 */
fun Map<String, List<String>>.firstMissingRequiredQuestion() = signupQuestions.indexOfFirst {
    it.field.key in firstShiftSurveyFields && this[it.field.key].isNullOrEmpty()
}

/**
 * Returns a new map and leaves the receiver unchanged. The field may be the main field or the
 * follow-up.
 */
fun Map<String, List<String>>.withAnswer(
    question: SurveyQuestion,
    field: SurveyField,
    values: List<String>,
) = toMutableMap().apply {
    // An empty selection is removed rather than stored, so a missing key means unanswered.
    if (values.isEmpty()) remove(field.key) else put(field.key, values)
    // This is checked after the update, so changing other_earnings from yes to no also drops
    // other_earnings_how.
    if (!question.showsFollowUp(this)) question.followUp?.field?.key?.let(::remove)
}

// Starts from the latest answers and takes the edited ones for every question the user changed.
fun mergeSurveyEdits(
    previous: Map<String, List<String>>,
    edited: Map<String, List<String>>,
    latest: Map<String, List<String>>,
) = latest.toMutableMap().apply {
    // A question and its follow-up move as one unit, so a main answer is never paired with a
    // follow-up taken from the other map.
    signupQuestions.forEach { question ->
        val fieldKeys = listOfNotNull(question.field.key, question.followUp?.field?.key)
        if (fieldKeys.any { previous[it] != edited[it] }) {
            // A key absent from edited is removed even if latest has it. For example, if edited
            // has other_earnings ["no"] and no follow-up, latest's other_earnings_how is dropped.
            fieldKeys.forEach { key -> edited[key].let { if (it == null) remove(key) else put(key, it) } }
        }
    }
}
