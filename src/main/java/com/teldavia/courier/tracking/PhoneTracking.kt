/*
 * Runs a foreground location-capture session for a courier account and reports its progress to
 * observers. start checks permission, notifications and GPS before launching PhoneLocationService,
 * and stop clears the capture flags and finishes the service on the main thread. A single
 * MutableStateFlow carries progress and problems. refresh reads the pending draft from a lazily
 * built TrackingRepository to update counts and schedule uploads. Uploads are queued as unique
 * WorkManager work per account, and recover throws unless capture is neither allowed nor starting.
 */
package com.teldavia.courier.tracking

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.ui.AccountContainer
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

object PhoneTracking {
    const val CHANNEL = "courier_location"
    internal val mutableState = MutableStateFlow(TrackingState())
    val state: StateFlow<TrackingState> = mutableState.asStateFlow()
    @Volatile
    var accountId: String? = null
        private set
    internal var service: PhoneLocationService? = null

    @Volatile
    internal var captureAllowed = false
    /**
     * Each start sets this to a fresh random UUID and passes it to the service as "attempt"; stop
     * sets it back to null.
     */
    internal var attempt: String? = null
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var instance: TrackingRepository? = null

    /**
     * Synchronized, so concurrent first calls build one TrackingRepository; later calls return the
     * cached instance whatever context they pass.
     */
    @Synchronized
    internal fun repository(context: Context): TrackingRepository = instance ?: TrackingRepository(
        AccountContainer.repository(context.applicationContext as Application),
        HttpOperationsApi(),
        PrivateTrackingStore(context)
    ).also { instance = it }

    fun notificationsAllowed(context: Context): Boolean {
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // The CHANNEL channel must not be IMPORTANCE_NONE; if the channel is missing, its
        // importance is null, and that check passes.
        return NotificationManagerCompat.from(context).areNotificationsEnabled() && manager.getNotificationChannel(CHANNEL)?.importance != NotificationManager.IMPORTANCE_NONE
    }

    fun permissionAllowed(context: Context) = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun start(context: Context, account: String, consentVersion: String = "supply-pilot-v1") {
        require(consentVersion in setOf("supply-pilot-v1", "gps-trial-v1"))
        // A repeated call does nothing while a start is pending, capture is allowed or a service
        // is attached.
        if (state.value.starting || captureAllowed || service != null) return
        // The checks run in order, so only the first failure is reported; with permission denied
        // and GPS off, the state shows Permission.
        val problem = when {
            !permissionAllowed(context) -> TrackingProblem.Permission
            !notificationsAllowed(context) -> TrackingProblem.Notifications
            !context.getSystemService(LocationManager::class.java)!!.isProviderEnabled(LocationManager.GPS_PROVIDER) -> TrackingProblem.LocationOff
            else -> null
        }
        if (problem != null) {
            mutableState.value = TrackingState(problem = problem)
            return
        }
        accountId = account
        attempt = UUID.randomUUID().toString()
        // The state is replaced as a whole, which drops earlier counts and problems; if launching
        // the service throws a RuntimeException, the state is replaced again with Unavailable.
        mutableState.value = TrackingState(starting = true)
        try {
            ContextCompat.startForegroundService(context, Intent(context, PhoneLocationService::class.java)
                .setAction(PhoneLocationService.START)
                .putExtra("account", account)
                .putExtra("attempt", attempt)
                .putExtra("consent", consentVersion))
        } catch (e: RuntimeException) {
            mutableState.value = TrackingState(problem = TrackingProblem.Unavailable)
        }
    }

    fun stop(context: Context) {
        captureAllowed = false
        attempt = null
        // Clears the first two state flags; the service is finished on the main thread.
        mutableState.value = mutableState.value.copy(false, false)
        // The reference is read once, so the posted block finishes the instance seen here even if
        // the field changes later.
        val active = service
        if (Looper.myLooper() == Looper.getMainLooper()) active?.finish()
        else Handler(Looper.getMainLooper()).post { active?.finish() }
        // When no service is attached, stopService still ends a service that was started but is
        // not held in the service field.
        if (service == null) context.stopService(Intent(context, PhoneLocationService::class.java))
    }

    fun accountLost(context: Context) {
        stop(context)
        accountId = null
        mutableState.value = TrackingState()
        // Local data is discarded asynchronously, and runCatching swallows any failure, so losing
        // the account never throws here.
        scope.launch { runCatching { repository(context).discard() } }
    }

    fun upload(context: Context, account: String, closing: Boolean = false) {
        val work = OneTimeWorkRequestBuilder<LocationUploadWorker>()
            .setInputData(workDataOf("account" to account))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // KEEP leaves an upload already queued for this account untouched. A closing upload uses
        // APPEND_OR_REPLACE, so it is queued behind the existing one instead of being dropped.
        // Retries back off exponentially from 30 seconds.
        WorkManager.getInstance(context).enqueueUniqueWork("location-upload:$account", if (closing) ExistingWorkPolicy.APPEND_OR_REPLACE else ExistingWorkPolicy.KEEP, work)
    }

    suspend fun refresh(context: Context, account: String) {
        val draft = repository(context).pending(account)
        if (draft != null) {
            // && binds tighter than ||: closing holds when a stop is already awaited, or when the
            // draft was stopped under the "gps-trial-v1" consent.
            val closing = state.value.awaitingStop || draft.stoppedAt != null && draft.consentVersion == "gps-trial-v1"
            mutableState.value = mutableState.value.copy(
                pending = draft.points.size,
                sent = draft.nextSequence - 1 - draft.points.size,
                problem = if (!captureAllowed && !state.value.starting && !closing) TrackingProblem.Interrupted else state.value.problem,
                awaitingStop = closing
            )
            if (!captureAllowed) upload(context, account)
        } else if (state.value.awaitingStop || state.value.problem == TrackingProblem.Interrupted) {
            // With nothing pending, the state is reset and only a problem other than Interrupted
            // is kept.
            mutableState.value = TrackingState(problem = state.value.problem?.takeIf { it != TrackingProblem.Interrupted })
        }
    }

    suspend fun recover(context: Context, account: String, discard: Boolean = false, expectedId: String? = null) {
        // Throws IllegalStateException while capture is allowed or a start is pending.
        check(!captureAllowed && !state.value.starting)
        val repository = repository(context)
        if (discard) repository.discard() else repository.flush(account)
        repository.stopRemoteRemainder(account, expectedId)
        mutableState.value = TrackingState()
    }
}
