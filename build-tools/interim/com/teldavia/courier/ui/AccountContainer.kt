// Interim stand-in, compiled only while the real ui/AccountContainer.kt is on compile-excludes.txt (its
// tracking and push hooks wait on those files), so courier work and chat compile before they do: the
// real container's one repository per process, with only the chat store's sign-out cleanup. Delete it
// with the list.
package com.teldavia.courier.ui

import android.app.Application
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.auth.HttpNativeAuthApi
import com.teldavia.courier.auth.SecureSessionStore
import com.teldavia.courier.chat.ChatStore
import java.io.File

object AccountContainer {
    private var instance: AuthRepository? = null

    @Synchronized
    fun repository(app: Application): AuthRepository = instance ?: AuthRepository(
        api = HttpNativeAuthApi(),
        store = SecureSessionStore(app),
        onSignedOut = { ChatStore.clear(File(app.noBackupFilesDir, "courier-chat")) },
    ).also { instance = it }
}
