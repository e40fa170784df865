/*
 * Wraps an AuthViewModel as a zero-argument function value that calls its reload.
 */
package com.teldavia.courier.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AuthViewModel.reload.
internal class CourierAppReloadRef(private val authViewModel: AuthViewModel) :
    FunctionReferenceImpl(0, authViewModel, AuthViewModel::class.java, "reload", "reload()V", 0),
    () -> Any? {
    /**
     * The arity 0 passed to the constructor matches this invoke, which takes no arguments.
     */
    override fun invoke() = authViewModel.reload()
}
