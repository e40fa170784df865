/*
 * Immutable value holding an identifier, a timestamp and a Money amount.
 */
package com.teldavia.courier.business

data class CourierPayout(val id: String, val occurredAt: Long, val money: Money)
