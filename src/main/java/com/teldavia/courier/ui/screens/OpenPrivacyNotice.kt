/*
 * Starts the GPS privacy notice activity and reports progress and failure through Compose state
 * flags.
 */
package com.teldavia.courier.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

private suspend fun openPrivacyNotice(
    context: Context,
    saveNotice: ManagedActivityResultLauncher<String, Uri?>,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    noticeSaved: MutableState<Boolean>,
) {
    // All three flags are reset before each attempt, so an earlier error or saved state never
    // carries over.
    busy.value = true
    failed.value = false
    noticeSaved.value = false
    try {
        val intent = gpsPrivacyNoticeIntent(context)
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
        failed.value = true
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}
