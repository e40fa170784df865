/*
 * One chat message: its ordering sequence, author, body, timestamp and attached photos.
 */
package com.teldavia.courier.chat

data class ChatMessage(
    val id: String,
    val sequence: Long,
    val authorKind: String,
    val authorName: String,
    val body: String,
    val requestId: String,
    val at: Long,
    val photos: List<ChatPhoto>,
)
