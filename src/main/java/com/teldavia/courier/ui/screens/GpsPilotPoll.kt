/*
 * Polls chat once right away, then every 4 s while chat is open or 15 s otherwise, until
 * cancelled.
 */
package com.teldavia.courier.ui.screens

import com.teldavia.courier.chat.ChatViewModel
import kotlinx.coroutines.delay

internal suspend fun gpsPilotPoll(chat: ChatViewModel, chatOpen: Boolean) {
    chat.poll(chatOpen)
    while (true) {
        delay(if (chatOpen) 4_000L else 15_000L)
        chat.poll(chatOpen)
    }
}
