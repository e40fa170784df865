/*
 * Returns the store's cached courier snapshot, passing a null result through unchanged.
 */
package com.teldavia.courier.business

internal suspend fun loadCachedSnapshot(repository: CourierBusinessRepository): CourierSnapshot? =
    repository.store.cached()
