/*
 * Binds a model to a zero-argument callable that runs its editInspection method; arity, name and
 * signature describe that method for reflection.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.ui.CourierWorkViewModel

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EditInspectionReference(model: CourierWorkViewModel) :
    FunctionReferenceImpl(0, model, CourierWorkViewModel::class.java, "editInspection", "editInspection()V", 0),
    () -> Any? {
    override fun invoke() {
        (receiver as CourierWorkViewModel).editInspection()
    }
}
