package com.teldavia.courier.tracking

import java.time.Instant
import org.json.JSONObject

/** A server-side location session; times are epoch milliseconds. */
data class TrackingSession(val id: String, val accountId: String, val active: Boolean, val startedAt: Long, val expiresAt: Long) {
    /** The server's shape, so the draft stores it the way parseTrackingSession reads it. */
    fun json(): JSONObject = JSONObject()
        .put("id", id)
        .put("courier_id", accountId)
        .put("active", active)
        .put("started_at", Instant.ofEpochMilli(startedAt).toString())
        .put("expires_at", Instant.ofEpochMilli(expiresAt).toString())
}

fun parseTrackingSession(json: JSONObject) = TrackingSession(
    json.getString("id"),
    json.getString("courier_id"),
    json.getBoolean("active"),
    Instant.parse(json.getString("started_at")).toEpochMilli(),
    Instant.parse(json.getString("expires_at")).toEpochMilli(),
)
