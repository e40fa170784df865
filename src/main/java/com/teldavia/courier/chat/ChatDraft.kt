/*
 * Chat message being composed, where every field defaults to empty, null or false.
 */
package com.teldavia.courier.chat

data class ChatDraft(
    val body: String = "",
    val photos: List<String> = emptyList(),
    val requestId: String? = null,
    val uncertain: Boolean = false,
)
