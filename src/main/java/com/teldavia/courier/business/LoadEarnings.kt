package com.teldavia.courier.business

/**
 * access and offset go to the api as given, with no validation.
 */
internal suspend fun loadEarnings(repository: CourierBusinessRepository, access: String, offset: Int): List<LedgerEntry> =
    repository.api.earnings(access, offset)
