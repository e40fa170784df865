/*
 * Binds a model to a zero-argument callable that runs its deposits method; the name and signature
 * describe that method for reflection.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.ui.CourierWorkViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DepositsReference(model: CourierWorkViewModel) :
    FunctionReferenceImpl(0, model, CourierWorkViewModel::class.java, "deposits", "deposits()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as CourierWorkViewModel).deposits()
    }
}
