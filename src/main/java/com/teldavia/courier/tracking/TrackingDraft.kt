/*
 * Holds an in-progress tracking record and round-trips it through JSON, where encode writes
 * snake_case keys that decodeTrackingDraft reads back.
 */
package com.teldavia.courier.tracking

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

data class TrackingDraft(
    val accountId: String,
    val id: String,
    val session: TrackingSession? = null,
    val stoppedAt: Long? = null,
    val nextSequence: Int = 1,
    val points: List<TrackPoint> = emptyList(),
    val lastCapturedAt: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val consentVersion: String = "supply-pilot-v1",
) {
    /**
     * A null session, stoppedAt or lastCapturedAt makes put drop that key, so the decoder's has
     * and optJSONObject checks restore null.
     */
    fun encode(): String = JSONObject()
        .put("account_id", accountId).put("id", id).put("session", session?.json())
        .put("stopped_at", stoppedAt).put("next_sequence", nextSequence)
        .put("points", JSONArray(points.map { it.json() })).put("last_captured_at", lastCapturedAt)
        .put("created_at", createdAt).put("consent_version", consentVersion)
        .toString()
}

fun String.decodeTrackingDraft(): TrackingDraft = JSONObject(this).decodeTrackingDraft()

/**
 * Missing or mistyped required keys throw JSONException, and createdAt and consentVersion are
 * always read, so constructor defaults never apply.
 */
fun JSONObject.decodeTrackingDraft(): TrackingDraft {
    val rows = getJSONArray("points")
    return TrackingDraft(
        getString("account_id"), getString("id"), optJSONObject("session")?.let(::parseTrackingSession),
        if (has("stopped_at")) getLong("stopped_at") else null, getInt("next_sequence"),
        List(rows.length()) { index ->
            rows.getJSONObject(index).run {
                // recorded_at must be an ISO-8601 instant, since Instant.parse throws otherwise,
                // and it is stored as epoch milliseconds.
                TrackPoint(getInt("sequence"), Instant.parse(getString("recorded_at")).toEpochMilli(), getDouble("latitude"), getDouble("longitude"), getDouble("accuracy_m"))
            }
        },
        if (has("last_captured_at")) getLong("last_captured_at") else null, getLong("created_at"), getString("consent_version"),
    )
}
