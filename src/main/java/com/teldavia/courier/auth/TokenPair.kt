package com.teldavia.courier.auth

/**
 * An issued or refreshed token pair with its expiries (epoch milliseconds) and the principal it
 * was issued for; built by AuthJson.pair.
 */
data class TokenPair(
    val accessToken: String,
    val refreshToken: String,
    val accessExpiresAt: Long,
    val refreshExpiresAt: Long,
    val sessionExpiresAt: Long,
    val profile: CourierProfile,
) {
    fun withProfile(profile: CourierProfile) = copy(profile = profile)
}
