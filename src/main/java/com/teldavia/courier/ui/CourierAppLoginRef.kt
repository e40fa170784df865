/*
 * Exposes AuthViewModel.login as a two-String function bound to one view model.
 */
package com.teldavia.courier.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AuthViewModel.login.
internal class CourierAppLoginRef(private val authViewModel: AuthViewModel) :
    FunctionReferenceImpl(2, authViewModel, AuthViewModel::class.java, "login", "login(Ljava/lang/String;Ljava/lang/String;)V", 0),
    (String, String) -> Any? {
    /**
     * Arguments keep their order, email first and then password, as in the descriptor above.
     */
    override fun invoke(email: String, password: String) = authViewModel.login(email, password)
}
