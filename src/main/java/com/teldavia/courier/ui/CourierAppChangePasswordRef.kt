/*
 * Lets a caller hold an AuthViewModel's changePassword as a plain function taking two Strings.
 */
package com.teldavia.courier.ui

import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to AuthViewModel.changePassword.
internal class CourierAppChangePasswordRef(private val authViewModel: AuthViewModel) :
    FunctionReferenceImpl(2, authViewModel, AuthViewModel::class.java, "changePassword", "changePassword(Ljava/lang/String;Ljava/lang/String;)V", 0),
    (String, String) -> Any? {
    /**
     * Passes both strings through unchanged and in order, current first and replacement second,
     * with no checks here.
     */
    override fun invoke(current: String, replacement: String) = authViewModel.changePassword(current, replacement)
}
