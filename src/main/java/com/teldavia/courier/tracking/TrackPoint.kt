/*
 * Holds one recorded location fix and renders it as the JSON object stored per point.
 */
package com.teldavia.courier.tracking

import java.time.Instant
import org.json.JSONObject

data class TrackPoint(val sequence: Int, val recordedAt: Long, val latitude: Double, val longitude: Double, val accuracy: Double) {
    fun json(): JSONObject = JSONObject()
        .put("sequence", sequence)
        .put("recorded_at", Instant.ofEpochMilli(recordedAt).toString())
        .put("latitude", latitude)
        .put("longitude", longitude)
        .put("accuracy_m", accuracy)
}
