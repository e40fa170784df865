package com.teldavia.courier.tracking

/**
 * nextSequence starts at 1; createdAt defaults to wall-clock time at construction.
 */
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
)
