package com.teldavia.courier.ui.screens

import androidx.compose.runtime.MutableState
import com.teldavia.courier.chat.ChatViewModel
import kotlinx.coroutines.delay

// Polls more often while the chat tab is open.
internal suspend fun pollCourierWork(chat: ChatViewModel, tab: MutableState<WorkTab>) {
    while (true) {
        chat.poll(tab.value == WorkTab.Chat)
        // Re-read after the poll, so a tab switch during the request changes this wait.
        delay(if (tab.value == WorkTab.Chat) 4_000L else 15_000L)
    }
}
