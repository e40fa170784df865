/*
 * Hands loaded ledger history and its timestamp to the store for caching.
 */
package com.teldavia.courier.business

internal suspend fun cacheLoadedHistory(repository: CourierBusinessRepository, history: List<LedgerEntry>, at: Long) {
    repository.store.cacheHistory(history, at)
}
