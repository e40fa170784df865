package com.teldavia.courier.tracking

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import java.util.concurrent.CancellationException

// Refreshes every five seconds; failures are flagged but do not stop the loop.
internal suspend fun watchFailures(
    context: Context,
    accountId: String,
    failed: MutableState<Boolean>,
) {
    while (true) {
        try {
            PhoneTracking.refresh(context, accountId)
        } catch (error: CancellationException) {
            // Rethrown so cancelling the scope ends the loop instead of being flagged as a
            // failure.
            throw error
        } catch (_: Exception) {
            failed.value = true
        }

        delay(5_000L)
    }
}
