/*
 * One login session with an optional user agent, last-seen time and current-session flag.
 */
package com.teldavia.courier.auth

data class CourierSession(
    val id: String,
    val userAgent: String?,
    val lastSeenAt: Long,
    val current: Boolean,
)
