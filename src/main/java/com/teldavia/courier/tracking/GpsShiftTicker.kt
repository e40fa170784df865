package com.teldavia.courier.tracking

import android.os.SystemClock
import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.delay

// Updates the shown time once a second until the coroutine is cancelled.
internal suspend fun tickNow(
    now: MutableLongState,
) {
    while (true) {
        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes.
        now.longValue = SystemClock.elapsedRealtime()
        delay(1_000L)
    }
}
