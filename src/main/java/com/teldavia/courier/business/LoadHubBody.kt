/*
 * Fetches the hub response from the api as a raw string, using the given access value.
 */
package com.teldavia.courier.business

internal suspend fun loadHubBody(repository: CourierBusinessRepository, access: String): String =
    repository.api.hubs(access)
