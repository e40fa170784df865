/*
 * Binds a model to a one-argument callable that passes a shift string to submitClosing; arity 1
 * and the JVM signature describe that method for reflection.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.ui.CourierWorkViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class SubmitClosingReference(model: CourierWorkViewModel) :
    FunctionReferenceImpl(1, model, CourierWorkViewModel::class.java, "submitClosing", "submitClosing(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    override fun invoke(shift: String) {
        (receiver as CourierWorkViewModel).submitClosing(shift)
    }
}
