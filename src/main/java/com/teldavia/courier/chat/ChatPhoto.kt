/*
 * Photo record carried by a ChatMessage: id, width, height and size.
 */
package com.teldavia.courier.chat

data class ChatPhoto(
    val id: String,
    val width: Int,
    val height: Int,
    val size: Int,
)
