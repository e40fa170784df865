/*
 * Names the GPS reception states, each mapped to a string resource.
 */
package com.teldavia.courier.tracking

import com.teldavia.courier.R

enum class GpsSignal(
    val message: Int,
) {
    Waiting(R.string.gps_signal_waiting),
    Receiving(R.string.gps_signal_ok),
    Missing(R.string.gps_signal_missing),
}

/** Missing once 90 s pass without a fix (counted from the start until the first one). */
fun gpsSignal(state: TrackingState, now: Long): GpsSignal {
    val since = state.lastFixElapsed ?: state.startedElapsed ?: return GpsSignal.Waiting
    return if (now - since >= 90_000L) GpsSignal.Missing else if (state.lastFixElapsed == null) GpsSignal.Waiting else GpsSignal.Receiving
}
