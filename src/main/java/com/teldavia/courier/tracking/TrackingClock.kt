/*
 * Converts elapsed-clock readings into session times counted from startedAt and capped at
 * expiresAt.
 */
package com.teldavia.courier.tracking

class TrackingClock(
    private val startedAt: Long,
    private val elapsedStart: Long,
    private val expiresAt: Long,
) {
    fun acceptsFix(elapsed: Long): Boolean = elapsed >= elapsedStart && !expired(elapsed)

    /**
     * Example: startedAt 1000, elapsedStart 50 and elapsed 80 give 1030, unless expiresAt is
     * lower.
     */
    fun time(elapsed: Long): Long = (startedAt + (elapsed - elapsedStart).coerceAtLeast(0)).coerceAtMost(expiresAt)

    fun expired(elapsed: Long): Boolean = elapsed < elapsedStart || startedAt + elapsed - elapsedStart >= expiresAt
}
