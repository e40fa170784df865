/*
 * Calls the store's pendingEnd with null and returns nothing to the caller.
 */
package com.teldavia.courier.business

internal suspend fun endShiftPendingEnd(repository: CourierBusinessRepository) {
    repository.store.pendingEnd(null)
}
