/*
 * Forwards the custody string to the store's queue call and returns nothing.
 */
package com.teldavia.courier.business

internal suspend fun queuePhotos(repository: CourierBusinessRepository, custody: String) {
    repository.store.queue(custody)
}
