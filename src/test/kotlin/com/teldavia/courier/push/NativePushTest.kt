/*
 * Tests push handling under Robolectric against a StubServer. Before each test, courier.server is
 * set and freshProcess resets the cached container and tracking instances and installs a
 * synchronous test WorkManager. The first test registers an installation with the server directly,
 * delivers chat pushes to CourierMessagingService as Firebase would, checks which ones become
 * notifications, and checks that logging out clears both sides. The second follows the
 * registration work queued by enable until its first failed run.
 */
package com.teldavia.courier.push

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationManager
import com.google.firebase.messaging.RemoteMessage
import com.teldavia.courier.business.HttpOperationsApi
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldavia.courier.tracking.freshProcess
import com.teldavia.courier.tracking.waitFor
import com.teldavia.courier.ui.AccountContainer
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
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

/** Push as Firebase would drive it, signed in through the container, against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class NativePushTest {
    private val server = StubServer()
    private val app = RuntimeEnvironment.getApplication()

    @Before fun start() { System.setProperty("courier.server", server.start()); freshProcess(app) }

    @After fun stop() { WorkManagerTestInitHelper.closeWorkDatabase(); server.stop(); System.clearProperty("courier.server") }

    @Test
    fun chatPushShowsOnlyForItsAccountAndSignOutUnregisters() {
        val accounts = AccountContainer.repository(app)
        runBlocking { accounts.login(COURIER_EMAIL, COURIER_PASSWORD) }
        val account = server.accountId(COURIER_EMAIL)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        NativePush.enable(app, account)
        // What PushRegistrationWorker sends once Firebase has given an installation id.
        runBlocking { accounts.authorized(account) { HttpOperationsApi().registerPush(it, NativePush.installation(app), "fid-1") } }
        // The server now holds exactly one subscription, keyed by this installation and mapped to
        // the value that was sent.
        assertEquals(mapOf(NativePush.installation(app) to "fid-1"), server.pushSubscriptions(COURIER_EMAIL))

        val service = Robolectric.buildService(CourierMessagingService::class.java).create().get()
        // Builds a chat data message addressed to the given account id. Each message gets a random
        // message id.
        fun chat(to: String) = RemoteMessage.Builder("000000000000@fcm.googleapis.com")
            .setData(mapOf("type" to "courier_chat_message", "account_id" to to, "message_id" to UUID.randomUUID().toString())).build()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // A push for a random account id, not the signed-in one, must post no notification.
        service.onMessageReceived(chat(UUID.randomUUID().toString()))
        assertTrue(notifications.allNotifications.isEmpty())
        service.onMessageReceived(chat(account))
        // Tapping the notification opens MainActivity, with the account and the chat destination
        // passed as extras.
        val open = shadowOf(notifications.allNotifications.single().contentIntent).savedIntent
        assertEquals("com.teldavia.courier.MainActivity", open.component?.className)
        assertEquals(account, open.getStringExtra(NativePush.ACCOUNT_EXTRA))
        assertEquals("chat", open.getStringExtra(NativePush.DESTINATION_EXTRA))

        // Logging out must cancel the shown notification and remove the server's subscription.
        runBlocking { accounts.logout() }
        assertTrue(notifications.allNotifications.isEmpty())
        assertTrue(server.pushSubscriptions(COURIER_EMAIL).isEmpty())
    }

    @Test
    fun registrationGetsAsFarAsFirebaseAndRetries() {
        runBlocking { AccountContainer.repository(app).login(COURIER_EMAIL, COURIER_PASSWORD) }
        val account = server.accountId(COURIER_EMAIL)
        shadowOf(app).grantPermissions(POST_NOTIFICATIONS)
        NativePush.enable(app, account)
        // enable() queued the registration; Google's push service can't be reached here, so
        // register() fails and the work waits for its retry.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("push-registration:$account").get().single()
        // Meeting the constraints lets the test driver run the work once. waitFor allows up to 30
        // seconds for one attempt to be counted and the work to be back in ENQUEUED.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        waitFor(30) { WorkManager.getInstance(app).getWorkInfoById(work.id).get()!!.run { runAttemptCount == 1 && state == WorkInfo.State.ENQUEUED } }
    }
}
