/*
 * Account lifecycle phases; AccountState starts in Restoring by default.
 */
package com.teldavia.courier.auth

enum class AccountPhase { Restoring, SignedOut, SignedIn }
