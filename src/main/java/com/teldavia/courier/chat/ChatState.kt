/*
 * Holds the chat screen's state: the current draft, the loaded messages, an optional summary and
 * problem, and several loading flags.
 */
package com.teldavia.courier.chat

data class ChatState(
    val draft: ChatDraft = ChatDraft(),
    val messages: List<ChatMessage> = emptyList(),
    val summary: ChatSummary? = null,
    val loaded: Boolean = false,
    val older: Boolean = false,
    val busy: Boolean = false,
    val historyBusy: Boolean = false,
    val ready: Boolean = false,
    val problem: ChatProblem? = null,
)
