/*
 * Turns a server JSON profile for the GPS programme into an immutable GpsProfile, with optional
 * latest shift and shift history parsed by a shared shift parser. Any missing required key,
 * malformed value or failed require check throws, so a caller gets either a fully checked profile
 * or an exception.
 */
package com.teldavia.courier.business

import java.time.Instant
import java.util.UUID

import org.json.JSONObject

/**
 * Defaults describe a non-enrolled profile; gpsProgram follows enrolled unless given, and
 * conductAccepted needs both conduct fields set.
 */
data class GpsProfile(
    val enrolled: Boolean,
    val recordingEnabled: Boolean = false,
    val version: String = "",
    val endsAt: String? = null,
    val approved: Boolean = false,
    val hourlyPence: Int = 40,
    val dailyMinutes: Int = 480,
    val weeklyMinutes: Int = 2_400,
    val stationaryMinutes: Int = 45,
    val paidMinutes: Int = 0,
    val earnedPence: Long = 0,
    val gpsProgram: Boolean = enrolled,
    val latestShift: GpsShift? = null,
    val history: GpsShiftHistory? = null,
    val conductVersion: String? = null,
    val conductAcceptedAt: Instant? = null,
    val signupSurveyAvailable: Boolean = false,
    val signupSurveyRequired: Boolean = false,
) { val conductAccepted: Boolean get() = conductVersion != null && conductAcceptedAt != null }

fun parseGpsProfile(json: JSONObject): GpsProfile {
    // A blank version becomes null, so conductAccepted stays false.
    val conductVersion = if (json.isNull("conduct_version")) null else json.getString("conduct_version").takeIf { it.isNotBlank() }
    val conductAt = if (json.isNull("conduct_accepted_at")) null else Instant.parse(json.getString("conduct_accepted_at"))
    // Conduct fields are read before this check so they survive for non-enrolled users; gpsProgram
    // is true only when program equals "gps_trial".
    if (!json.getBoolean("enrolled")) return GpsProfile(false, gpsProgram = json.optString("program") == "gps_trial", conductVersion = conductVersion, conductAcceptedAt = conductAt)
    val policy = json.getJSONObject("policy")
    // Any currency other than GBP makes require throw IllegalArgumentException.
    val statement = json.getJSONObject("statement"); require(statement.getString("currency") == "GBP")
    val latest = json.optJSONObject("latest_shift")?.let(::parseShift)
    val historyJson = json.optJSONObject("shift_history")
    // History stays null when the section is absent; has_more is read as given.
    val history = historyJson?.let { section ->
        val array = section.getJSONArray("shifts")
        GpsShiftHistory(List(array.length()) { index -> parseShift(array.getJSONObject(index)) }, section.getBoolean("has_more"))
    }
    // Positional arguments follow constructor order, and gpsProgram keeps its default, which is
    // true here.
    return GpsProfile(
        true, json.getBoolean("recording_enabled"), json.getString("agreement_version"), if (json.isNull("ends_at")) null else json.getString("ends_at"),
        policy.getBoolean("terms_approved"), policy.getInt("hourly_pence"), policy.getInt("daily_minutes"), policy.getInt("weekly_minutes"),
        policy.getInt("stationary_minutes"), statement.getInt("paid_minutes"), statement.getLong("earned_pence"),
        latestShift = latest, history = history, conductVersion = conductVersion, conductAcceptedAt = conductAt,
        signupSurveyAvailable = json.optInt("signup_survey_version") == SIGNUP_SURVEY_VERSION, signupSurveyRequired = json.optBoolean("signup_survey_required"),
    ).also {
        // Any hourly rate other than 40 pence, or a non-positive limit, makes parsing throw.
        require(it.hourlyPence == 40 && it.dailyMinutes > 0 && it.weeklyMinutes > 0 && it.stationaryMinutes > 0)
        require(it.paidMinutes >= 0 && it.earnedPence >= 0)
    }
}

/**
 * Parsing the id through UUID rejects malformed ids and yields UUID's canonical lowercase form;
 * timestamps become epoch milliseconds, endedAt null when ended_at is JSON null.
 */
private fun parseShift(value: JSONObject) = GpsShift(
    UUID.fromString(value.getString("id")).toString(),
    Instant.parse(value.getString("started_at")).toEpochMilli(),
    if (value.isNull("ended_at")) null else Instant.parse(value.getString("ended_at")).toEpochMilli(),
    value.getInt("paid_minutes"),
    value.getInt("earned_pence"),
).also { require(it.endedAt == null || it.endedAt >= it.startedAt); require(it.paidMinutes >= 0 && it.earnedPence >= 0) }
