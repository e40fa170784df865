/*
 * Binds a model to a zero-argument callable that runs its refresh method; the name and signature
 * describe that method for reflection.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.ui.CourierWorkViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class RefreshReference(model: CourierWorkViewModel) :
    FunctionReferenceImpl(0, model, CourierWorkViewModel::class.java, "refresh", "refresh()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as CourierWorkViewModel).refresh()
    }
}
