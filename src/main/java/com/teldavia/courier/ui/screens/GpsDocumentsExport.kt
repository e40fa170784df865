package com.teldavia.courier.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.business.HttpOperationsApi
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Export pulls the bytes inside authorized(), then writes them to the picked URI on the IO
// dispatcher. The busy flag is always cleared, cancellation is passed on.
@Suppress("CyclomaticComplexMethod", "LongParameterList")
internal suspend fun gpsDocumentsExport(
    auth: AuthRepository,
    accountId: String,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    saved: MutableState<Boolean>,
    api: HttpOperationsApi,
    context: Context,
    uri: Uri,
) {
    // Clear both outcomes first so a result from an earlier export never shows while this one
    // runs.
    busy.value = true
    failed.value = false
    saved.value = false
    try {
        val bytes = auth.authorized(accountId) { token ->
            fetchGpsAgreement(api, token)
        }
        withContext(Dispatchers.IO) {
            writeDocument(context, uri, bytes)
        }
        // Reached only after the fetch and the write both return, so saved and failed are never
        // both true.
        saved.value = true
    } catch (failure: CancellationException) {
        throw failure
    } catch (_: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}
