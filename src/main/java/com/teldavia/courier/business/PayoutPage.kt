/*
 * One page of payouts, where nextOffset is null once paging ends.
 */
package com.teldavia.courier.business

data class PayoutPage(
    val entries: List<CourierPayout>,
    val nextOffset: Int?,
    val availablePence: Long?,
)
