/*
 * Adapts a payouts request at a fixed offset into a function that takes only an access value.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.business.PayoutPage

internal class GpsPilotGatePayouts(private val api: HttpOperationsApi, private val offset: Int) : suspend (String) -> PayoutPage {
    override suspend fun invoke(access: String) = api.payouts(access, offset)
}
