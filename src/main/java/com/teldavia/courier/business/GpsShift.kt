package com.teldavia.courier.business

/** One shift row in a [GpsShiftHistory] page. */
data class GpsShift(
    val id: String,
    val startedAt: Long,
    val endedAt: Long?,
    val paidMinutes: Int,
    val earnedPence: Int,
)
