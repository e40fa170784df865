/*
 * Fetches the caller's profile from gps-pilot/me and parses the JSON object into a GpsProfile.
 */
package com.teldavia.courier.business

import org.json.JSONObject

suspend fun HttpOperationsApi.gpsProfile(
    historyLimit: Int,
    access: String,
): GpsProfile {
    // A limit of zero or less sends no history_limit parameter.
    val params = if (historyLimit > 0) mapOf("history_limit" to historyLimit.toString()) else emptyMap()
    val data =
        try {
            request(
                access,
                "gps-pilot/me",
                query = params,
            )
        } catch (error: OperationsException) {
            // A network failure is retried once with the same arguments. A second failure, or any
            // other problem, propagates.
            if (error.problem == OperationsProblem.Network) {
                request(access, "gps-pilot/me", query = params)
            } else {
                throw error
            }
        }
    return parseGpsProfile(JSONObject(data))
}
