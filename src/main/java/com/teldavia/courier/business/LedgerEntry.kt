/*
 * Records one ledger movement with its amount, time, void flag and optional shift link.
 */
package com.teldavia.courier.business

data class LedgerEntry(
    val id: String,
    val type: String,
    val money: Money,
    val occurredAt: Long,
    val voided: Boolean,
    val shiftId: String? = null,
)
