/*
 * Withdraws GPS consent for an account through the auth repository, then asks the caller to
 * refresh, exposing progress and failure as Compose state.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.runtime.MutableState
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.business.HttpOperationsApi
import java.util.concurrent.CancellationException

internal suspend fun withdrawGpsThenRefresh(
    auth: AuthRepository,
    accountId: String,
    refresh: () -> Unit,
    busy: MutableState<Boolean>,
    failed: MutableState<Boolean>,
    api: HttpOperationsApi,
) {
    busy.value = true
    failed.value = false
    try {
        // Refresh runs only if the authorized withdrawal call returns normally; any exception
        // other than cancellation sets failed instead.
        auth.authorized(accountId, api::withdrawGps)
        refresh()
    } catch (error: CancellationException) {
        throw error
    } catch (_: Exception) {
        failed.value = true
    } finally {
        busy.value = false
    }
}
