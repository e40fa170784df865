/*
 * Gives a CourierViewModel's setTheme as a function taking one ThemeMode.
 */
package com.teldavia.courier.ui

import com.teldavia.courier.model.ThemeMode
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to CourierViewModel.setTheme.
internal class CourierAppSetThemeRef3(private val viewModel: CourierViewModel) :
    FunctionReferenceImpl(1, viewModel, CourierViewModel::class.java, "setTheme", "setTheme(Lcom/teldavia/courier/model/ThemeMode;)V", 0),
    (ThemeMode) -> Any? {
    /**
     * The target is identical to CourierAppSetThemeRef's, so only the class differs and a call has
     * the same effect.
     */
    override fun invoke(mode: ThemeMode) = viewModel.setTheme(mode)
}
