/*
 * Holds one finished shift's times and what its closing needs, which defaults to not required.
 */
package com.teldavia.courier.business

data class CompletedShift(
    val id: String,
    val startedAt: Long,
    val endedAt: Long,
    val activeMinutes: Int? = null,
    val closingRequirement: ClosingRequirement = ClosingRequirement.NotRequired,
)
