/*
 * Exercises route recording under Robolectric against a StubServer. Before each test,
 * courier.server is set, freshProcess drops cached instances and installs a synchronous test
 * WorkManager, and the courier signs in. recordUploadAndStop starts PhoneTracking, runs the
 * location service it asked for, feeds it simulated GPS fixes and runs the upload work.
 * recoverAnInterruptedRoute stores points through the repository, resets the process and recovers
 * them. retentionDropsAnExpiredDraft runs LocationRetentionWorker over a recent draft and an old
 * one. PhoneTracking.state is shared across all of these steps and is what the tests poll.
 */
package com.teldavia.courier.tracking

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.POST_NOTIFICATIONS
import android.location.Location
import android.location.LocationManager
import android.location.LocationManager.GPS_PROVIDER
import android.os.Looper
import android.os.SystemClock
import androidx.work.ListenableWorker.Result
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldavia.courier.ui.AccountContainer
import java.time.Duration
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stub.server.StubServer
import stub.server.StubServer.Companion.COURIER_EMAIL
import stub.server.StubServer.Companion.COURIER_PASSWORD

/** Route recording through PhoneTracking, the service and the workers, signed in through the container, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class PhoneTrackingTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Read lazily, after start() has started the server and signed the courier in.
     */
    private val account by lazy { server.accountId(COURIER_EMAIL) }

    @Before fun start() {
        System.setProperty("courier.server", server.start())
        freshProcess(app)
        runBlocking { AccountContainer.repository(app).login(COURIER_EMAIL, COURIER_PASSWORD) }
    }

    @After fun stop() { WorkManagerTestInitHelper.closeWorkDatabase(); server.stop(); System.clearProperty("courier.server") }

    @Test
    fun recordUploadAndStop() {
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS)
        val locations = app.getSystemService(LocationManager::class.java)!!
        shadowOf(locations).setProviderEnabled(GPS_PROVIDER, true)
        PhoneTracking.start(app, account)
        // The service is built from the Intent that PhoneTracking.start asked to have started. It
        // is then created and given a start command.
        val controller = Robolectric.buildService(PhoneLocationService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val service = controller.get()
        waitFor { PhoneTracking.state.value.recording }
        // While recording, the service must be in the foreground with a notification.
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val session = PhoneTracking.state.value.sessionId!!
        // Two fixes, 30 s apart as the unpaid request spaces them.
        for (latitude in listOf(51.5007, 51.5012)) {
            // Each fix carries wall-clock and elapsed-realtime stamps taken now. The wait below
            // matches the elapsed stamp against lastFixElapsed.
            shadowOf(locations).simulateLocation(Location(GPS_PROVIDER).apply {
                this.latitude = latitude; longitude = -0.1246; accuracy = 8f
                time = System.currentTimeMillis(); elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            })
            // Confirms that this fix is the one the tracker last took before the clock is moved
            // on.
            waitFor { PhoneTracking.state.value.lastFixElapsed == SystemClock.elapsedRealtime() }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        }
        // Both fixes must be stored and waiting before the upload work runs.
        waitFor { PhoneTracking.state.value.pending == 2 }
        // The upload is unique work per account. runWork meets its network constraint and waits
        // until it has finished.
        runWork(app, "location-upload:$account")
        assertEquals(2, server.pointsReceived(session))

        // After stop, the same unique work is run again before the draft is checked.
        PhoneTracking.stop(app)
        runWork(app, "location-upload:$account")
        assertFalse(PhoneTracking.state.value.recording)
        // The draft goes only once POST …/stop succeeded.
        assertNull(runBlocking { PhoneTracking.repository(app).pending(account) })
        controller.destroy()
    }

    @Test
    fun recoverAnInterruptedRoute() = runBlocking {
        val tracking = PhoneTracking.repository(app)
        // begin opens a session for the account. The two points are appended 1 and 2 seconds after
        // its start.
        val session = tracking.begin(account)
        tracking.append(account, session.id, session.startedAt + 1_000, 51.5007, -0.1246, 8.0)
        tracking.append(account, session.id, session.startedAt + 2_000, 51.5012, -0.1246, 8.0)
        // The process dies while recording; the next one finds the route and offers to finish it.
        freshProcess(app)
        // Restores the signed-in account in the new container before tracking looks at what was
        // left over.
        AccountContainer.repository(app).restore()
        PhoneTracking.refresh(app, account)
        assertEquals(TrackingProblem.Interrupted, PhoneTracking.state.value.problem)
        assertEquals(2, PhoneTracking.state.value.pending)
        // recover must upload both leftover points, remove the draft and return the state to its
        // default.
        PhoneTracking.recover(app, account)
        assertEquals(2, server.pointsReceived(session.id))
        assertNull(PhoneTracking.repository(app).pending(account))
        assertEquals(TrackingState(), PhoneTracking.state.value)
    }

    @Test
    fun retentionDropsAnExpiredDraft() = runBlocking {
        val store = PrivateTrackingStore(app)
        store.write(TrackingDraft(account, UUID.randomUUID().toString()))
        // A new worker is built for each run.
        val worker = { TestListenableWorkerBuilder<LocationRetentionWorker>(app).build() }
        // A fresh draft is kept (closed at its last fix) and the worker comes back later.
        assertEquals(Result.retry(), worker().doWork())
        assertNotNull(store.read()!!.stoppedAt)
        // Resets the process state, including the test WorkManager, between the two worker runs.
        freshProcess(app)
        // A draft created 33 hours ago is expired, so this run succeeds and deletes it.
        store.write(TrackingDraft(account, UUID.randomUUID().toString(), createdAt = System.currentTimeMillis() - 33 * 60 * 60_000L))
        assertEquals(Result.success(), worker().doWork())
        assertNull(store.read())
    }
}
