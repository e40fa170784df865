/*
 * Holds whether equipment deposits are enabled, with their orders.
 */
package com.teldavia.courier.business

data class EquipmentDeposits(
    val enabled: Boolean,
    val orders: List<EquipmentDeposit>,
)
