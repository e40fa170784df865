/*
 * Turns a CourierViewModel into a function taking one CourierAction, so actions can be sent
 * through a plain function value.
 */
package com.teldavia.courier.ui

import com.teldavia.courier.model.CourierAction
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to CourierViewModel.dispatch.
internal class CourierAppDispatchRef(private val viewModel: CourierViewModel) :
    FunctionReferenceImpl(1, viewModel, CourierViewModel::class.java, "dispatch", "dispatch(Lcom/teldavia/courier/model/CourierAction;)V", 0),
    (CourierAction) -> Any? {
    /**
     * Forwards each action, as given, to the same bound view model instance.
     */
    override fun invoke(action: CourierAction) = viewModel.dispatch(action)
}
