/*
 * Refreshes deposits once at the start, then every five seconds, until the calling coroutine is
 * cancelled.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.ui.CourierWorkViewModel

import kotlinx.coroutines.delay

internal suspend fun refreshDepositsPeriodically(model: CourierWorkViewModel) {
    model.refreshDeposits()
    while (true) {
        // delay is where cancellation stops the otherwise endless loop.
        delay(5_000)
        model.refreshDeposits()
    }
}
