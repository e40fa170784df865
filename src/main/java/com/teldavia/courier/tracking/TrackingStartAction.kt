/*
 * Builds a handler that clears the start request and then starts phone tracking with the consent
 * version chosen by the trial flag.
 */
package com.teldavia.courier.tracking

import android.content.Context
import androidx.compose.runtime.MutableState

private fun trackingStartAction(
    context: Context,
    accountId: String,
    gpsTrial: Boolean,
    startRequested: MutableState<Boolean>,
): () -> Unit = {
    startRequested.value = false
    PhoneTracking.start(
        context,
        accountId,
        if (gpsTrial) "gps-trial-v1" else "supply-pilot-v1",
    )
}
