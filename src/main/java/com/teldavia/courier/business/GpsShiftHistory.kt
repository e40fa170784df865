package com.teldavia.courier.business

/** One page of shift history ([GpsShift]) plus whether more
 *  exists past it. */
data class GpsShiftHistory(val shifts: List<GpsShift>, val hasMore: Boolean)
