/*
 * Courier identity built by AuthJson.profile, with its id as a canonical UUID string.
 */
package com.teldavia.courier.auth

data class CourierProfile(
    val id: String,
    val email: String,
    val mustChangePassword: Boolean,
)
