/*
 * Holds one hub's identity, contact details, coordinates and opening hours as immutable values.
 */
package com.teldavia.courier.business

data class Hub(
    val id: String,
    val name: String,
    val address: String,
    val phone: String,
    val latitude: Double,
    val longitude: Double,
    val hours: Map<String, String>,
)
