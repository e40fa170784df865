/*
 * Parses chat server JSON text into summaries, pages, messages and photos, and rejects with
 * require any record whose courier id differs from the given account or whose values fall outside
 * fixed bounds. page passes each item to message, which passes each photo entry to photo, so one
 * bad nested photo fails the whole page. A failed check throws IllegalArgumentException, and a
 * missing key throws from JSONObject.
 */
package com.teldavia.courier.chat

import com.teldavia.courier.business.objects
import com.teldavia.courier.business.uuid
import java.time.Instant
import org.json.JSONObject

object ChatJson {
    fun summary(text: String, account: String): ChatSummary {
        val value = JSONObject(text)
        // Both ids pass through uuid before they are compared.
        require(uuid(value.getString("courier_id")) == uuid(account))
        return ChatSummary(value.getInt("unread_count"), value.getLong("read_sequence"), value.getLong("last_sequence")).also {
            // For example, read 5 with last 3 fails, because the last sequence may not come before
            // the read one.
            require(it.unread >= 0 && it.read >= 0 && it.last >= it.read)
        }
    }

    // Pages hold at most 100 messages in strictly increasing sequence order.
    fun page(text: String, account: String) = JSONObject(text).let { value ->
        ChatPage(value.getJSONArray("items").objects().map { message(it, account) }, value.getBoolean("has_more"))
    }.also { page -> require(page.items.size <= 100 && page.items.zipWithNext().all { it.first.sequence < it.second.sequence }) }

    fun message(value: JSONObject, account: String): ChatMessage {
        require(uuid(value.getString("courier_id")) == uuid(account))
        return ChatMessage(
            uuid(value.getString("id")), value.getLong("sequence"), value.getString("author_kind"),
            value.getString("author_name"), value.getString("body"), uuid(value.getString("client_request_id")),
            Instant.parse(value.getString("created_at")).toEpochMilli(),
            value.getJSONArray("photos").objects().map(::photo),
        ).also { require(it.sequence > 0 && it.authorKind in setOf("courier", "staff") && it.body.length <= 8000 && it.photos.size <= 4) }
    }

    fun photo(value: JSONObject) = ChatPhoto(
        uuid(value.getString("id")), value.getInt("width"), value.getInt("height"), value.getInt("size_bytes"),
    ).also {
        // A 1600 by 1601 photo fails here, and so does a zero-byte one.
        require(it.width in 1..1600 && it.height in 1..1600 && it.size in 1..5242880)
    }
}
