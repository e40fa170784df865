/*
 * Immutable record of one equipment refund, amount in minor units.
 */
package com.teldavia.courier.business

data class EquipmentRefund(val id: String, val amountMinor: Long, val status: String)
