/*
 * Converts answers to versioned JSON and back. json() writes only fields of known questions, and
 * it writes follow-ups only while they are shown. parse() checks the version, the revision and
 * each stored answer against its field, and a failure throws instead of returning partial data.
 */
package com.teldavia.courier.business

import org.json.JSONArray
import org.json.JSONObject

data class SignupSurvey(
    val revision: Int,
    val answers: Map<String, List<String>>,
) {
    /**
     * Answers under unknown keys or hidden follow-ups are left out.
     */
    fun json(): JSONObject {
        val values = JSONObject()
        signupQuestions.forEach { question ->
            question.field.write(values)
            if (question.showsFollowUp(answers)) question.followUp?.field?.write(values)
        }
        return JSONObject()
            .put("version", SIGNUP_SURVEY_VERSION)
            .put("revision", revision)
            .put("answers", values)
    }

    private fun SurveyField.write(values: JSONObject) {
        val selected = answers[key].orEmpty()
        if (multiple && selected.isNotEmpty()) {
            // Filtering over choices writes values in choice order and drops duplicates and
            // unknown values. For example, [pay, heavy, pay] becomes ["heavy","pay"].
            values.put(key, JSONArray(choices.filter(selected::contains)))
        } else {
            // Only an answer with exactly one value is written, trimmed, and it is skipped if
            // blank. An empty multiple-choice answer also ends here and writes nothing.
            selected.singleOrNull()?.trim()?.takeIf(String::isNotEmpty)?.let { values.put(key, it) }
        }
    }

    companion object {
        fun parse(json: JSONObject): SignupSurvey {
            require(json.getInt("version") == SIGNUP_SURVEY_VERSION)
            val storedRevision = json.getInt("revision")
            require(storedRevision >= 0)
            val answers = json.getJSONObject("answers")
            val fields = signupQuestions.flatMap { question ->
                listOfNotNull(question.field, question.followUp?.field)
            }.associateBy(SurveyField::key)
            // An unknown key makes getValue throw. Follow-up visibility and required fields are
            // not checked here.
            val parsed = answers.keys().asSequence().associateWith { key ->
                val field = fields.getValue(key)
                if (field.multiple) {
                    val values = answers.getJSONArray(key)
                    List(values.length(), values::getString).also { selected ->
                        require(selected.size <= field.limit && selected.toSet().size == selected.size)
                        require(field.choices.containsAll(selected))
                    }
                } else {
                    val selected = answers.getString(key)
                    require(
                        if (field.choices.isEmpty()) {
                            // Free text is not trimmed here, and a surrogate pair counts as one
                            // character.
                            selected.codePointCount(0, selected.length) <= SURVEY_TEXT_LIMIT
                        } else {
                            field.choices.contains(selected)
                        },
                    )
                    listOf(selected)
                }
            }
            return SignupSurvey(storedRevision, parsed)
        }
    }
}
