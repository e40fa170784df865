/*
 * Orders chat messages by ascending sequence; messages with equal sequences compare as equal.
 */
package com.teldavia.courier.chat

import java.util.Comparator

private class SequenceComparator : Comparator<ChatMessage> {
    override fun compare(
        first: ChatMessage,
        second: ChatMessage,
    ): Int = compareValues(first.sequence, second.sequence)
}
