/*
 * Holds a shift's id and the time it started.
 */
package com.teldavia.courier.business

data class CurrentShift(val id: String, val startedAt: Long)
