package com.teldavia.courier.business

/**
 * Pairs an upload id with its url.
 */
data class ClosingUpload(val id: String, val url: String)
