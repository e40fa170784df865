/*
 * Immutable account snapshot; the defaults mean restoring, no profile, idle, unverified, no
 * problem.
 */
package com.teldavia.courier.auth

data class AccountState(
    val phase: AccountPhase = AccountPhase.Restoring,
    val profile: CourierProfile? = null,
    val busy: Boolean = false,
    val verified: Boolean = false,
    val problem: AuthProblem? = null,
)
