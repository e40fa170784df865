/*
 * Fetches one coarse position from the network provider and exposes it as a HubLocationState with
 * busy and failure flags and a request callback. The request callback checks coarse location
 * permission. If the permission is missing, it opens the permission dialog. If the permission is
 * granted, it calls locate. That function resets the state, keeps a CancellationSignal as the
 * pending token, and writes the point or a failure when the callback fires. A change of accountId
 * makes remember start the state over. The 15-second timeout, disabling, ON_STOP and disposal each
 * cancel the pending token, and the callback drops results whose token is no longer pending.
 */
package com.teldavia.courier.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.CancellationSignal
import android.location.LocationManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.location.LocationManagerCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.teldavia.courier.business.HubLocation
import kotlinx.coroutines.delay

@Composable
fun rememberHubLocation(accountId: String, enabled: Boolean): HubLocationState {
    val context = LocalContext.current
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    var point by remember(accountId) { mutableStateOf<HubLocation?>(null) }
    // Non-null means a request is in flight, and its identity is what the callback and the timeout
    // compare against.
    var pending by remember(accountId) { mutableStateOf<CancellationSignal?>(null) }
    var failed by remember(accountId) { mutableStateOf(false) }
    // Lets the permission callback and the lambdas passed to locate read the latest enabled value,
    // not the one captured when they were created.
    val currentEnabled by rememberUpdatedState(enabled)
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (!currentEnabled) return@rememberLauncherForActivityResult
        if (granted) locate(lifecycle, context, { currentEnabled }, { pending }, { pending = it }, { failed = it }, { point = it })
        else failed = true
    }
    // Gives up on a pending request after 15 seconds.
    LaunchedEffect(pending) {
        val active = pending ?: return@LaunchedEffect
        delay(15_000L)
        // Identity check, so only the token this delay was started for is cancelled and marked
        // failed.
        if (pending == active) {
            active.cancel()
            pending = null
            failed = true
        }
    }
    LaunchedEffect(enabled) {
        // Disabling clears everything, including the failed flag. Enabling again starts nothing
        // until request is called.
        if (!enabled) {
            pending?.cancel()
            pending = null
            point = null
            failed = false
        }
    }
    DisposableEffect(lifecycle, accountId) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                pending?.cancel()
                pending = null
                point = null
            }
        }
        lifecycle.addObserver(observer)
        onDispose {
            lifecycle.removeObserver(observer)
            // Runs on leaving composition or a change of lifecycle or accountId. The point is not
            // cleared here.
            pending?.cancel()
            pending = null
        }
    }
    // busy is derived from pending, and the permission is checked again on every call to request.
    return HubLocationState(point, pending != null, failed) {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (granted) locate(lifecycle, context, { currentEnabled }, { pending }, { pending = it }, { failed = it }, { point = it })
        else permission.launch(Manifest.permission.ACCESS_COARSE_LOCATION)
    }
}

private fun locate(
    lifecycle: Lifecycle,
    context: Context,
    isEnabled: () -> Boolean,
    pending: () -> CancellationSignal?,
    setPending: (CancellationSignal?) -> Unit,
    setFailed: (Boolean) -> Unit,
    setPoint: (HubLocation?) -> Unit
) {
    // Returns without touching the state when disabled or below STARTED, so a call from the
    // background does nothing.
    if (!isEnabled() || !lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) return
    // Cancels and forgets any earlier token, so at most one request is tracked at a time.
    pending()?.cancel()
    setPending(null)
    setFailed(false)
    setPoint(null)
    val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    try {
        val permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        // Fails at once without creating a token, so busy stays false.
        if (!permitted || !manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            setFailed(true)
            return
        }
        // Stored before the call, so the callback's identity check can match it.
        val token = CancellationSignal().also(setPending)
        LocationManagerCompat.getCurrentLocation(
            manager,
            LocationManager.NETWORK_PROVIDER,
            token,
            ContextCompat.getMainExecutor(context)
        ) { location ->
            if (pending() !== token || token.isCanceled) return@getCurrentLocation
            setPending(null)
            // A null location leaves point null and sets failed.
            setPoint(location?.let { HubLocation(it.latitude, it.longitude) })
            setFailed(location == null)
        }
    } catch (e: SecurityException) {
        // Both exceptions end the same way: cancel any token, clear busy, mark failed.
        pending()?.cancel()
        setPending(null)
        setFailed(true)
    } catch (e: IllegalArgumentException) {
        pending()?.cancel()
        setPending(null)
        setFailed(true)
    }
}
