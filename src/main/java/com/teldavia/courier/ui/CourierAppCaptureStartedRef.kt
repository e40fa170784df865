/*
 * Adapts a CourierViewModel into a zero-argument function value.
 */
package com.teldavia.courier.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to CourierViewModel.captureStarted.
internal class CourierAppCaptureStartedRef(private val viewModel: CourierViewModel) :
    FunctionReferenceImpl(0, viewModel, CourierViewModel::class.java, "captureStarted", "captureStarted()V", 0),
    () -> Any? {
    /**
     * Each call goes to captureStarted on the same bound instance, and the arity 0 passed above
     * matches this parameterless invoke.
     */
    override fun invoke() = viewModel.captureStarted()
}
