/*
 * Zero-argument callable bound to one model that calls its deposits method, with the method's name
 * and signature kept for reflection.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.ui.CourierWorkViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class DepositsReference2(model: CourierWorkViewModel) :
    FunctionReferenceImpl(0, model, CourierWorkViewModel::class.java, "deposits", "deposits()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as CourierWorkViewModel).deposits()
    }
}
