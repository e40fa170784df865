package com.teldavia.courier.chat

/**
 * The status is put in the message, so 404 gives "Chat HTTP 404".
 */
class ChatHttpException(val status: Int) : Exception("Chat HTTP $status") {
    // Client errors other than a timeout will not succeed on retry.
    val definitive get() = status in 400..499 && status != 408
}
