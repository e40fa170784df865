/*
 * Suspend contract for the server's auth calls; profile, session and password calls take the
 * access token, refresh and logout take the refresh token, and login and refresh return a new
 * TokenPair.
 */
package com.teldavia.courier.auth

import org.json.JSONException

interface NativeAuthApi {
    suspend fun login(email: String, password: String): TokenPair

    suspend fun me(access: String): CourierProfile

    suspend fun sessions(access: String): List<CourierSession>

    @Throws(AuthException::class, JSONException::class)
    suspend fun refresh(token: String): TokenPair

    suspend fun changePassword(access: String, current: String, replacement: String)

    suspend fun logout(refresh: String)
}
