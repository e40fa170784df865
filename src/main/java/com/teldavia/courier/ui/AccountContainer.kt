package com.teldavia.courier.ui

import android.app.Application
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.auth.HttpNativeAuthApi
import com.teldavia.courier.auth.SecureSessionStore
import com.teldavia.courier.chat.ChatStore
import com.teldavia.courier.push.NativePush
import com.teldavia.courier.tracking.PhoneTracking
import java.io.File

/**
 * Process-wide wiring: one repository per process.
 */
object AccountContainer {
    /**
     * Null until the first repository call and never reset afterwards, so every later call gets
     * the same instance.
     */
    private var instance: AuthRepository? = null

    /**
     * Synchronized so concurrent first calls build only one repository; later calls return it and
     * ignore their own app argument.
     */
    @Synchronized
    fun repository(app: Application): AuthRepository = instance ?: AuthRepository(
        api = HttpNativeAuthApi(),
        store = SecureSessionStore(app),
        // On account loss: reset tracking, clear delivered notifications and
        // wipe the local chat store.
        onSignedOut = {
            PhoneTracking.accountLost(app)
            NativePush.clearNotifications(app)
            ChatStore.clear(File(app.noBackupFilesDir, "courier-chat"))
        },
        afterLocalLogout = { token -> NativePush.unregister(app, token) },
    ).also { instance = it }
}
