/*
 * Wraps an AuthViewModel as a zero-argument function value that calls its logout.
 */
package com.teldavia.courier.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AuthViewModel.logout.
internal class CourierAppLogoutRef(private val authViewModel: AuthViewModel) :
    FunctionReferenceImpl(0, authViewModel, AuthViewModel::class.java, "logout", "logout()V", 0),
    () -> Any? {
    /**
     * The arity 0 passed to the constructor matches this invoke, which takes no arguments.
     */
    override fun invoke() = authViewModel.logout()
}
