/*
 * Holds an unread count and two Long values, read and last.
 */
package com.teldavia.courier.chat

data class ChatSummary(val unread: Int, val read: Long, val last: Long)
