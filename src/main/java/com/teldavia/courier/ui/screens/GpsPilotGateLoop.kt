/*
 * Repeatedly loads a GPS profile and publishes it into Compose state. Each pass calls
 * auth.authorized with a GpsPilotGateFresh. Success stores the profile, the limit it was fetched
 * with and a cleared failure flag. Any other exception only sets the failure flag, leaving the
 * last profile in place.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.business.GpsProfile
import com.teldavia.courier.business.HttpOperationsApi

import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive

internal class GpsPilotGateLoop(
    private val auth: AuthRepository,
    private val accountId: String,
    private val requestedLimit: Int,
    private val api: HttpOperationsApi,
    private val profileState: MutableState<GpsProfile?>,
    private val loadedLimitState: MutableIntState,
    private val failedState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {
    // Polls the GPS profile every 15 seconds until the scope is cancelled.
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            try {
                val profile = auth.authorized(accountId, GpsPilotGateFresh(api, requestedLimit))
                    .also { scope.ensureActive() }
                profileState.value = profile
                loadedLimitState.intValue = requestedLimit
                failedState.value = false
            } catch (error: CancellationException) {
                throw error
            } catch (_: Exception) {
                failedState.value = true
            }
            // The first fetch runs immediately, and the pause follows each attempt.
            delay(15_000)
        }
    }
}
