/*
 * Adapts a GPS profile fetch with a fixed limit into a function that takes only an access value.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.business.GpsProfile
import com.teldavia.courier.business.HttpOperationsApi

internal class GpsPilotGateFresh(private val api: HttpOperationsApi, private val requestedLimit: Int) : suspend (String) -> GpsProfile {
    override suspend fun invoke(access: String) = api.gpsProfile(access, requestedLimit)
}
