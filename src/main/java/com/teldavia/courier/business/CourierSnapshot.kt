/*
 * Immutable account state captured at fetchedAt; bag and shift may be null, while summary and
 * shiftMinutes default to absent and empty.
 */
package com.teldavia.courier.business

data class CourierSnapshot(
    val accountId: String,
    val name: String,
    val status: String,
    val bag: AssignedBag?,
    val shift: CurrentShift?,
    val available: Money,
    val deposit: Money,
    val earnings: List<LedgerEntry>,
    val fetchedAt: Long,
    val summary: WorkSummary? = null,
    val shiftMinutes: Map<String, Int> = emptyMap(),
)
