/*
 * Retrieves the GPS agreement as raw bytes through the HTTP operations API, passing the access
 * string along unchanged.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.business.HttpOperationsApi

internal suspend fun fetchGpsAgreement(
    api: HttpOperationsApi,
    access: String,
): ByteArray = api.gpsAgreement(access)
