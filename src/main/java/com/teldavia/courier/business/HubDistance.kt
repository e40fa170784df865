/*
 * Computes the great-circle distance in kilometres from a location to this hub with the haversine
 * formula.
 */
package com.teldavia.courier.business

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.ranges.coerceIn

fun Hub.distanceKm(from: HubLocation): Double {
    val dLat = Math.toRadians(latitude - from.latitude)
    val dLng = Math.toRadians(longitude - from.longitude)
    val a = sin(dLat / 2).pow(2) +
        cos(Math.toRadians(from.latitude)) *
        cos(Math.toRadians(latitude)) *
        sin(dLng / 2).pow(2)
    // Clamping a to [0, 1] keeps sqrt and asin defined when floating-point rounding pushes it
    // slightly outside that range.
    return 12_742.0176 * asin(sqrt(a.coerceIn(0.0, 1.0)))
}
