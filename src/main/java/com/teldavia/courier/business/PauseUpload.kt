/*
 * Forwards the custody string to the store's pauseUpload and returns nothing.
 */
package com.teldavia.courier.business

internal suspend fun pauseUpload(repository: CourierBusinessRepository, custody: String) {
    repository.store.pauseUpload(custody)
}
