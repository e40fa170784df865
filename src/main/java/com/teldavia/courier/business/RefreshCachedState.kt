/*
 * Prunes confirmed entries as of now, then copies cached hubs and history into the mutable state
 * along with their load times. Each cache that the store returns as null is skipped.
 */
package com.teldavia.courier.business

import kotlinx.coroutines.flow.update

internal suspend fun refreshCachedState(repository: CourierBusinessRepository) {
    val now = System.currentTimeMillis()
    repository.store.pruneConfirmed(now)
    repository.store.cachedHubs()?.let { (hubs, loadedAt) ->
        repository.mutable.update { it.copy(hubs = hubs, hubsAt = loadedAt, hubsCached = true) }
    }
    repository.store.cachedHistory()?.let { (history, loadedAt) ->
        repository.mutable.update {
            // Cached history also sets loading to false, while cached hubs leave loading
            // unchanged.
            it.copy(history = history, loading = false, historyAt = loadedAt, historyCached = true)
        }
    }
}
