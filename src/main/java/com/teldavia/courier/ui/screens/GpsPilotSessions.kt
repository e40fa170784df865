/*
 * Returns the sessions for one account from the auth repository, unchanged.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.auth.CourierSession

internal suspend fun gpsPilotSessions(auth: AuthRepository, accountId: String): List<CourierSession> = auth.sessions(accountId)
