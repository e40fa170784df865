/*
 * Runs a foreground GPS service that records location fixes for one signed-in account into a
 * tracking session. A START intent is accepted only when its attempt token matches
 * PhoneTracking.attempt. It then opens a session through the tracking repository, requests GPS
 * updates and polls every 30 seconds for permission, expiry and upload work. Each fix that passes
 * the clock, accuracy and spacing checks is appended to storage. Every exit goes through finish,
 * which runs once, writes the stop, uploads and removes the notification.
 */
package com.teldavia.courier.tracking

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.SystemClock
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import androidx.core.location.LocationCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.teldavia.courier.MainActivity
import com.teldavia.courier.R
import com.teldavia.courier.auth.AccountPhase
import com.teldavia.courier.ui.AccountContainer
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PhoneLocationService : Service(), LocationListenerCompat {
    private lateinit var manager: LocationManager
    /**
     * Main.immediate keeps these coroutines on the main thread, the same thread the location
     * callbacks use through the main executor, so the fields need no locking. SupervisorJob keeps
     * one failed launch from cancelling the others.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * session and clock are set only after begin returns, and onLocationChanged does nothing while
     * clock is null.
     */
    private var session: TrackingSession? = null
    private var clock: TrackingClock? = null
    private var account: String? = null
    /**
     * This is true only when the consent extra is exactly "gps-trial-v1". It selects faster
     * high-accuracy requests, the signal watchdog, sparser uploads and different notification
     * titles.
     */
    private var paidShift = false
    /**
     * This holds the resource id of the message last shown so showNotification can skip repeats. 0
     * means nothing has been shown yet.
     */
    private var notificationText = 0
    private var signalDeadline: Job? = null
    /**
     * Elapsed-realtime milliseconds of the last accepted fix, passed to acceptsSampleTime to
     * enforce spacing between samples.
     */
    private var lastSampleElapsed: Long? = null
    /**
     * This is set only by finish and never reset, so each instance tracks at most once.
     */
    internal var ending = false

    override fun onCreate() { super.onCreate(); manager = getSystemService(LocationManager::class.java)!!; PhoneTracking.service = this }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent?.action == STOP) { finish(); return START_NOT_STICKY }
        // A START intent without the current attempt token stops the service without touching
        // shared state.
        if (intent?.action != START || ending || PhoneTracking.attempt == null || intent.getStringExtra("attempt") != PhoneTracking.attempt) { stopSelf(); return START_NOT_STICKY }
        // A repeated START while a session is running is ignored because account is already set.
        if (account != null) return START_NOT_STICKY
        account = intent.getStringExtra("account")
        paidShift = intent.getStringExtra("consent") == "gps-trial-v1"
        if (account == null || !available()) { finish(); return START_NOT_STICKY }
        // Posting the foreground notification and scheduling LocationRetentionWorker 32 hours out
        // happen before any suspension. A RuntimeException from either is reported as a
        // Notifications problem.
        try {
            showNotification(R.string.tracking_starting)
            WorkManager.getInstance(this).enqueue(OneTimeWorkRequest.Builder(LocationRetentionWorker::class.java).setInitialDelay(32, TimeUnit.HOURS).build())
        } catch (_: RuntimeException) { finish(TrackingProblem.Notifications); return START_NOT_STICKY }
        // CancellationException is rethrown so scope.cancel in onDestroy is not reported as a
        // Pending problem. Any other failure is.
        scope.launch {
            try {
                val accounts = AccountContainer.repository(application).also { it.restore() }
                // The restored account must be signed in with the same profile id as the intent's
                // account.
                if (accounts.state.value.phase != AccountPhase.SignedIn || accounts.state.value.profile?.id != account) return@launch finish(TrackingProblem.Account)
                val tracking = PhoneTracking.repository(this@PhoneLocationService)
                // A missing consent extra falls back to "supply-pilot-v1", which leaves paidShift
                // false.
                val started = tracking.begin(checkNotNull(account), intent.getStringExtra("consent") ?: "supply-pilot-v1")
                session = started
                val now = SystemClock.elapsedRealtime()
                clock = TrackingClock(started.startedAt, now, started.expiresAt)
                // finish may have run while begin was suspended. In that case the session just
                // opened is stopped and uploaded here, because finish ran before it existed.
                if (ending || PhoneTracking.attempt == null || !available()) { tracking.stop(started.accountId, started.startedAt); PhoneTracking.upload(this@PhoneLocationService, started.accountId); return@launch finish() }
                // Capture is enabled only after session and clock are stored, so appends always
                // have a session.
                PhoneTracking.captureAllowed = true
                PhoneTracking.mutableState.value = TrackingState(recording = true, sessionId = started.id, startedElapsed = now)
                if (paidShift) watchSignal(now) else showNotification(R.string.tracking_recording)
                // Paid shifts ask for a fix every 10 s, at most every 5 s, at high accuracy. Other
                // shifts ask every 30 s.
                val request = if (paidShift) LocationRequestCompat.Builder(10_000L).setMinUpdateIntervalMillis(5_000L).setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY) else LocationRequestCompat.Builder(30_000L).setMinUpdateIntervalMillis(30_000L)
                LocationManagerCompat.requestLocationUpdates(manager, LocationManager.GPS_PROVIDER, request.build(), ContextCompat.getMainExecutor(this@PhoneLocationService), this@PhoneLocationService)
                while (isActive && !ending) {
                    delay(30_000)
                    if (!available() || clock?.expired(SystemClock.elapsedRealtime()) == true) return@launch finish()
                    val draft = tracking.pending(started.accountId)
                    // sent counts sequence numbers issued but not in the draft. For
                    // example, nextSequence 8 with 5 stored points gives 8 - 1 - 5 = 2.
                    if (draft != null) PhoneTracking.mutableState.value = PhoneTracking.mutableState.value.copy(pending = draft.points.size, sent = draft.nextSequence - 1 - draft.points.size)
                    if (draft != null && draft.points.isNotEmpty()) PhoneTracking.upload(this@PhoneLocationService, started.accountId)
                }
            } catch (error: CancellationException) { throw error } catch (_: Exception) { finish(TrackingProblem.Pending) }
        }
        return START_NOT_STICKY
    }

    /**
     * Checks run in order: permission, then notifications, then the GPS provider. Only the first
     * failure is recorded. A passing check does not clear an earlier problem.
     */
    private fun available(): Boolean {
        val problem = when {
            !PhoneTracking.permissionAllowed(this) -> TrackingProblem.Permission
            !PhoneTracking.notificationsAllowed(this) -> TrackingProblem.Notifications
            !manager.isProviderEnabled(LocationManager.GPS_PROVIDER) -> TrackingProblem.LocationOff
            else -> null
        }
        if (problem != null) PhoneTracking.mutableState.value = PhoneTracking.mutableState.value.copy(problem = problem)
        return problem == null
    }

    override fun onLocationChanged(location: Location) {
        if (ending || !PhoneTracking.captureAllowed) return
        val now = SystemClock.elapsedRealtime()
        val active = clock ?: return
        if (!available() || active.expired(now)) return finish()
        // Converts nanoseconds to milliseconds so the fix shares a timebase with
        // SystemClock.elapsedRealtime.
        val eventMillis = location.elapsedRealtimeNanos / 1_000_000L
        // A fix without accuracy is dropped. acceptableFix also receives the fix age, now minus
        // event time, and the mock flag.
        if (!active.acceptsFix(eventMillis) || !location.hasAccuracy() || !acceptableFix(location.latitude, location.longitude, location.accuracy, now - eventMillis, LocationCompat.isMock(location))) return
        if (!acceptsSampleTime(eventMillis, lastSampleElapsed, paidShift)) return
        // This updates before the append is stored, so a fix whose write fails still uses up its
        // spacing slot.
        lastSampleElapsed = eventMillis
        val started = session ?: return
        val occurred = active.time(eventMillis)
        PhoneTracking.mutableState.value = PhoneTracking.mutableState.value.copy(
            lastFixElapsed = eventMillis,
        )
        // Each accepted paid fix restarts the 90-second signal deadline from that fix's time.
        if (paidShift) watchSignal(eventMillis)
        scope.launch {
            if (!PhoneTracking.captureAllowed || ending) return@launch
            try {
                // NonCancellable lets a started write complete even if onDestroy cancels the
                // scope.
                val draft = withContext(NonCancellable) {
                    PhoneTracking.repository(this@PhoneLocationService).append(
                        started.accountId,
                        started.id,
                        occurred,
                        location.latitude,
                        location.longitude,
                        location.accuracy.toDouble(),
                    )
                }
                if (ending || !PhoneTracking.captureAllowed) return@launch
                PhoneTracking.mutableState.value = PhoneTracking.mutableState.value.copy(
                    pending = draft.points.size,
                )
                // Unpaid sessions upload after every fix. Paid sessions upload only after the
                // first stored point (nextSequence 2) and otherwise rely on the 30-second loop.
                if (!paidShift || draft.nextSequence == 2) PhoneTracking.upload(this@PhoneLocationService, started.accountId)
                // Tracking ends once the next sequence number would exceed the point limit for the
                // draft's consent version.
                if (draft.nextSequence > pointLimit(draft.consentVersion)) finish()
            } catch (_: Exception) { finish(TrackingProblem.Storage) }
        }
    }

    override fun onProviderDisabled(provider: String) { if (provider == LocationManager.GPS_PROVIDER) finish(TrackingProblem.LocationOff) }

    /**
     * For example, a fix at 1,000,000 ms checked at 1,002,000 ms waits 88,000 ms before showing
     * the missing-signal message. A fix older than 90 s shows it at once.
     */
    private fun watchSignal(since: Long) {
        signalDeadline?.cancel()
        val now = SystemClock.elapsedRealtime()
        showNotification(gpsSignal(PhoneTracking.state.value, now).message)
        signalDeadline = scope.launch { delay((since + 90_000L - now).coerceAtLeast(0L)); if (!ending && PhoneTracking.captureAllowed) showNotification(R.string.gps_signal_missing) }
    }

    /**
     * This is the single shutdown path, and repeat calls return immediately. A passed problem
     * replaces the stored one, otherwise the existing one is kept. The paidShift flag is kept only
     * if a session had started.
     */
    fun finish(problem: TrackingProblem? = null) {
        if (ending) return
        ending = true
        signalDeadline?.cancel(); PhoneTracking.captureAllowed = false; PhoneTracking.attempt = null; runCatching { LocationManagerCompat.removeUpdates(manager, this) }
        PhoneTracking.mutableState.value = PhoneTracking.mutableState.value.copy(false, false, problem = problem ?: PhoneTracking.mutableState.value.problem, paidShift = paidShift && session != null)
        val stopped = account
        // The stop time is 0 when no clock exists because begin never finished.
        val effective = clock?.time(SystemClock.elapsedRealtime()) ?: 0L
        // A separate IO scope is used so the stop write and final upload outlive scope.cancel in
        // onDestroy. The upload runs only if the same account is still signed in.
        if (stopped != null) CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            runCatching { PhoneTracking.repository(this@PhoneLocationService).stop(stopped, effective) }
            if (AccountContainer.repository(application).state.value.profile?.id == stopped) PhoneTracking.upload(this@PhoneLocationService, stopped, true)
        }
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE); stopSelf()
    }

    override fun onDestroy() {
        finish()
        scope.cancel()
        // The shared reference is cleared only if it still points at this instance.
        if (PhoneTracking.service === this) PhoneTracking.service = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
    /**
     * The same intent serves as the action button and the delete intent, so dismissing the
     * notification also sends STOP. On API 29 and above the foreground type is declared as
     * location.
     */
    internal fun showNotification(message: Int) {
        if (notificationText == message) return; notificationText = message
        getSystemService(NotificationManager::class.java)!!.createNotificationChannel(NotificationChannel(PhoneTracking.CHANNEL, getString(R.string.tracking_title), NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(this, NOTIFICATION, Intent(this, MainActivity::class.java), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val stop = PendingIntent.getService(this, NOTIFICATION, Intent(this, PhoneLocationService::class.java).setAction(STOP), PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val notification = NotificationCompat.Builder(this, PhoneTracking.CHANNEL).setSmallIcon(R.drawable.ic_notification).setContentTitle(getString(if (paidShift) R.string.gps_current_shift else R.string.tracking_title)).setContentText(getString(message)).setStyle(NotificationCompat.BigTextStyle().bigText(getString(message))).setOngoing(true).setOnlyAlertOnce(true).setContentIntent(open).setDeleteIntent(stop).setVisibility(NotificationCompat.VISIBILITY_PRIVATE).addAction(0, getString(if (paidShift) R.string.gps_end_shift else R.string.tracking_stop), stop).build()
        ServiceCompat.startForeground(this, NOTIFICATION, notification, if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0)
    }

    /**
     * NOTIFICATION is both the notification id and the request code of both PendingIntents.
     */
    companion object { const val START = "com.teldavia.courier.tracking.START"; const val STOP = "com.teldavia.courier.tracking.STOP"; private const val NOTIFICATION = 14071 }
}
