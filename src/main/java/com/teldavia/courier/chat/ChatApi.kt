/*
 * Declares suspend chat calls that each take an access string; summary, messages, send and read
 * are scoped by account, while upload, photo and discard go by id.
 */
package com.teldavia.courier.chat

interface ChatApi {
    suspend fun summary(access: String, account: String): ChatSummary
    suspend fun messages(access: String, account: String, before: Long? = null, after: Long? = null): ChatPage
    suspend fun send(access: String, account: String, draft: ChatDraft): ChatMessage
    suspend fun read(access: String, account: String, sequence: Long): ChatSummary
    suspend fun upload(access: String, id: String, bytes: ByteArray): ChatPhoto
    suspend fun photo(access: String, id: String): ByteArray
    suspend fun discard(access: String, id: String)
}
