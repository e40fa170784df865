/*
 * Wraps a coordinate pair; construction throws IllegalArgumentException outside ±90 latitude or
 * ±180 longitude, bounds inclusive.
 */
package com.teldavia.courier.business

data class HubLocation(
    val latitude: Double,
    val longitude: Double,
) {
    init {
        require(latitude in -90.0..90.0 && longitude in -180.0..180.0)
    }
}
