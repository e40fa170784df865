/*
 * Writes the bundled GPS privacy notice to the picked URI and reports the outcome through two
 * state flags. Cancellation is rethrown so the calling coroutine still stops.
 */
package com.teldavia.courier.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

// Save notice: write the bundled notice to the picked URI.
internal suspend fun gpsDocumentsSaveNotice(
    context: Context,
    uri: Uri,
    noticeSaved: MutableState<Boolean>,
    failed: MutableState<Boolean>,
) {
    try {
        saveBundledGpsPrivacyNotice(context, uri)
        noticeSaved.value = true
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        failed.value = true
    }
}
