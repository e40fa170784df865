/*
 * Snapshot of the located point, busy and failure flags, and the request callback.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.business.HubLocation

data class HubLocationState(
    val point: HubLocation?,
    val busy: Boolean,
    val failed: Boolean,
    val request: () -> Unit
)
