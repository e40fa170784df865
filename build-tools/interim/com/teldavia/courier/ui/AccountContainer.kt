// Interim stand-in, compiled only while the real ui/AccountContainer.kt is on compile-excludes.txt (its
// sign-out hooks need tracking's PhoneTracking, push's NativePush and chat's ChatStore), so courier
// work's container and upload workers compile and run on the same AuthRepository wiring, without
// those hooks. Delete it with the list.
package com.teldavia.courier.ui

import android.app.Application
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.auth.HttpNativeAuthApi
import com.teldavia.courier.auth.SecureSessionStore

object AccountContainer {
    private var instance: AuthRepository? = null

    @Synchronized
    fun repository(app: Application): AuthRepository =
        instance ?: AuthRepository(api = HttpNativeAuthApi(), store = SecureSessionStore(app)).also { instance = it }
}
