/*
 * Wraps one CourierViewModel as a zero-argument function value whose call reaches captureFailed on
 * that instance.
 */
package com.teldavia.courier.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to CourierViewModel.captureFailed.
internal class CourierAppCaptureFailedRef(private val viewModel: CourierViewModel) :
    FunctionReferenceImpl(0, viewModel, CourierViewModel::class.java, "captureFailed", "captureFailed()V", 0),
    () -> Any? {
    /**
     * The target's descriptor ends in V, so this returns Unit typed as Any?.
     */
    override fun invoke() = viewModel.captureFailed()
}
