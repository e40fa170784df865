package com.teldavia.courier.tracking

/** What the tracking card shows: sent points left the draft, pending ones wait in it. */
data class TrackingState(
    val starting: Boolean = false,
    val recording: Boolean = false,
    val awaitingStop: Boolean = false,
    val problem: TrackingProblem? = null,
    val sessionId: String? = null,
    val startedElapsed: Long? = null,
    val lastFixElapsed: Long? = null,
    val sent: Int = 0,
    val pending: Int = 0,
    val paidShift: Boolean = false,
)
