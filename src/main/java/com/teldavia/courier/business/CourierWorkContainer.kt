/*
 * Lazily builds and caches one courier repository per account key, wiring in the account
 * repository, an HTTP API and an account-specific work store; later calls reuse the cached
 * instance.
 */
package com.teldavia.courier.business

import android.app.Application
import com.teldavia.courier.ui.AccountContainer
import java.io.File

/** Keeps one courier work repository per account. */
object CourierWorkContainer {
    private val repositories = mutableMapOf<String, CourierBusinessRepository>()

    /**
     * Synchronized so concurrent first calls for one account build only one repository.
     */
    @Synchronized
    fun repository(app: Application, accountId: String): CourierBusinessRepository {
        val key = accountId.uuid()
        // Keyed by uuid() of the account id, but the repository receives the raw id.
        return repositories.getOrPut(key) {
            CourierBusinessRepository(
                accountId,
                AccountContainer.repository(app),
                HttpOperationsApi(),
                CourierWorkStore(File(app.noBackupFilesDir, "courier-work"), accountId),
            )
        }
    }
}
