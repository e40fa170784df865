/*
 * Passes each incoming message's data to NativePush.show, and re-enqueues push registration for
 * the stored account only when the reported installation id differs from the last recorded one.
 */
package com.teldavia.courier.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

class CourierMessagingService : FirebaseMessagingService() {
    override fun onMessageReceived(message: RemoteMessage) = NativePush.show(this, message.data)
    override fun onRegistered(installationId: String) {
        if (NativePush.registrationChanged(this, installationId)) NativePush.ownAccount(this)?.let { NativePush.enqueue(this, it) }
    }
}
