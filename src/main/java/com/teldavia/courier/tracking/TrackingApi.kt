/*
 * Declares the suspending remote calls that start, list, feed points to and stop tracking
 * sessions, each taking an access string.
 */
package com.teldavia.courier.tracking

interface TrackingApi {
    suspend fun startTracking(access: String, id: String, consentVersion: String = "supply-pilot-v1"): TrackingSession
    suspend fun trackingSessions(access: String): List<TrackingSession>
    suspend fun trackingPoints(access: String, id: String, points: List<TrackPoint>)
    suspend fun stopTracking(access: String, id: String, stoppedAt: Long?)
}
