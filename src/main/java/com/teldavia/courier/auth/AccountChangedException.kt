/*
 * Exception with the fixed message "Account changed" and no extra fields.
 */
package com.teldavia.courier.auth

class AccountChangedException : Exception("Account changed")
