/*
 * Closed set of authentication failure kinds, carried by AuthException and AccountState.
 */
package com.teldavia.courier.auth

enum class AuthProblem {
    InvalidCredentials, Expired, Disabled, Unavailable, Network, RateLimited,
    InvalidRequest, Storage, RefreshUncertain, LogoutUnconfirmed, PasswordChanged,
}
