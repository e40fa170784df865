package com.teldavia.courier.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import java.util.Locale

/**
 * Draws one chat message, with a day header and spacing that depend on the message before it in
 * time.
 */
@Composable
internal fun LazyItemScope.ChatThreadItem(
    items: List<ChatMessage>,
    index: Int,
    state: ChatState,
    panel: Color,
    locale: Locale,
    outgoing: Color,
    loadPhoto: suspend (String, Int) -> Any?,
    viewer: MutableState<ChatPhotoViewerState?>,
) {
    val message = items[index]
    val days = state.messages
    // Treats items as state.messages in reverse order, so size - index - 2 is the previous
    // message; with 5 messages, index 0 compares against days[3]. A null previous, as for the
    // oldest message, shows the header.
    val dateChanged = days.getOrNull(days.size - index - 2).let { previous ->
        previous == null || !sameChatDay(message.at, previous.at)
    }
    // A new day counts as an author change.
    val authorChanged = dateChanged ||
        days.getOrNull(days.size - index - 2)?.authorKind != message.authorKind
    val outgoingMessage = message.authorKind == "courier"

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (dateChanged) {
            Box(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 12.dp),
                contentAlignment = Alignment.Center,
            ) {
                Surface(shape = CircleShape, color = panel) {
                    ChatThreadDateLabel(locale = locale, message = message)
                }
            }
        }
        // After a day header the extra gap is skipped, since the header already separates the
        // groups.
        if (authorChanged && !dateChanged) {
            Spacer(Modifier.height(8.dp))
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = if (outgoingMessage) Arrangement.End else Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // The smaller corner sits on the sender's side.
            val bubbleShape = RoundedCornerShape(
                topStart = 12.dp,
                topEnd = 12.dp,
                bottomStart = if (outgoingMessage) 12.dp else 4.dp,
                bottomEnd = if (outgoingMessage) 4.dp else 12.dp,
            )
            Surface(
                modifier = Modifier.widthIn(max = 330.dp),
                shape = bubbleShape,
                color = if (outgoingMessage) outgoing else panel,
            ) {
                ChatThreadBubble(
                    message = message,
                    locale = locale,
                    loadPhoto = loadPhoto,
                    viewer = viewer,
                )
            }
        }
    }
}
