package com.teldavia.courier.business

/**
 * period and offset go to the api as given, with no validation.
 */
internal suspend fun loadEarnings(repository: CourierBusinessRepository, period: String, offset: Int): List<LedgerEntry> =
    repository.api.earnings(period, offset)
