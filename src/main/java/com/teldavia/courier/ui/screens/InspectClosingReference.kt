/*
 * Binds a model to a one-argument callable that passes a shift string to inspectClosing; arity 1
 * and the JVM signature describe that method for reflection.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.ui.CourierWorkViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class InspectClosingReference(model: CourierWorkViewModel) :
    FunctionReferenceImpl(1, model, CourierWorkViewModel::class.java, "inspectClosing", "inspectClosing(Ljava/lang/String;)V", 0),
    (String) -> Any? {
    override fun invoke(shift: String) {
        (receiver as CourierWorkViewModel).inspectClosing(shift)
    }
}
