/*
 * Pairs a list of chat messages with a boolean named more.
 */
package com.teldavia.courier.chat

data class ChatPage(
    val items: List<ChatMessage>,
    val more: Boolean,
)
