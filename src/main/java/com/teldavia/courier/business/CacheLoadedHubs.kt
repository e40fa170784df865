/*
 * Passes the raw hub body and time to the store and returns the hubs it yields.
 */
package com.teldavia.courier.business

internal suspend fun cacheLoadedHubs(repository: CourierBusinessRepository, body: String, at: Long): List<Hub> =
    repository.store.cacheHubs(body, at)
