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
