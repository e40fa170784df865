/*
 * Pairs an exact decimal amount with a currency string that may be null.
 */
package com.teldavia.courier.business

import java.math.BigDecimal

data class Money(
    val amount: BigDecimal,
    val currency: String?,
)
