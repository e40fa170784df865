/*
 * Draws one shift of a lazy list by handing the shift at index to GpsHistoryRow, then adds a
 * divider.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable

import com.teldavia.courier.business.GpsShift

import java.text.DateFormat
import java.time.ZoneId
import java.time.format.DateTimeFormatter

@Composable
fun LazyItemScope.GpsShiftItem(
    items: List<GpsShift>,
    index: Int,
    zone: ZoneId?,
    formatter: DateTimeFormatter?,
    time: DateFormat?
) {
    val shift = items[index]
    // zone, formatter and time must all be non-null here, since each !! throws
    // NullPointerException on null.
    GpsHistoryRow(shift, zone!!, formatter!!, time!!)
    HorizontalDivider()
}
