/*
 * Holds an upload URL and a file URL as one immutable value.
 */
package com.teldavia.courier.business

data class SignedPhoto(val uploadUrl: String, val fileUrl: String)
