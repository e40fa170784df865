// Stand-in for the courier backend, which can't be had here: the courier's support chat under
// /v1/operations/chat/me (summary, paged messages, sending with photos, read marker, JPEG photos).
package stub.server

import org.json.JSONArray
import org.json.JSONObject

private const val CHAT = "$OPS/chat/me"
private const val MAX_CHAT_PHOTO = 5 * 1024 * 1024

internal fun StubServer.chatRoutes() {
    route("GET", CHAT) { request ->
        val account = courier(request)
        json(200, summaryJson(account))
    }

    route("GET", "$CHAT/messages") { request ->
        val account = courier(request)
        val limit = request.int("limit", 50, 1..100)
        val before = request.query["before"]?.let { it.toLongOrNull()?.takeIf { value -> value >= 0 } ?: fail(422, "invalid_before") }
        val after = request.query["after"]?.let { it.toLongOrNull()?.takeIf { value -> value >= 0 } ?: fail(422, "invalid_after") }
        if (before != null && after != null) fail(422, "before_and_after")
        val all = account.chat.messages
        // Newest page by default; after= pages forward, before= pages back. has_more looks the same way.
        val (items, more) = when {
            after != null -> all.filter { it.sequence > after }.let { it.take(limit) to (it.size > limit) }
            else -> all.filter { before == null || it.sequence < before }.let { it.takeLast(limit) to (it.size > limit) }
        }
        json(200, JSONObject().put("items", JSONArray(items.map { messageJson(account, it) })).put("has_more", more))
    }

    route("POST", "$CHAT/messages") { request ->
        val account = courier(request)
        val body = request.json()
        val requestId = body.reqUuid("client_request_id")
        // A resent request id answers with the message it created.
        account.chat.messages.firstOrNull { it.requestId == requestId && it.authorKind == "courier" }?.let {
            return@route json(200, messageJson(account, it))
        }
        val text = body.reqStr("body")
        val ids = body.reqStrings("photo_ids").map { uuidOrNull(it) ?: fail(422, "invalid_photo_ids") }
        if (text.length > 8000 || ids.size > 4 || ids.distinct().size != ids.size) fail(422, "invalid_message")
        if (text.isBlank() && ids.isEmpty()) fail(422, "empty_message")
        val photos = ids.map { id ->
            state.chatPhotos[id]?.takeIf { it.owner === account && it.message == null } ?: fail(422, "unknown_photo")
        }
        json(201, messageJson(account, addMessage(account, "courier", account.name, text, requestId, photos)))
    }

    route("POST", "$CHAT/read") { request ->
        val account = courier(request)
        val sequence = request.json().reqLong("sequence")
        val last = account.chat.messages.lastOrNull()?.sequence ?: 0L
        if (sequence < 0 || sequence > last) fail(422, "invalid_sequence")
        account.chat.read = maxOf(account.chat.read, sequence)
        json(200, summaryJson(account))
    }

    route("PUT", "$CHAT/photos/{}") { request ->
        val account = courier(request)
        val id = request.uuidParam(0)
        if (request.header("Content-Type")?.substringBefore(';')?.trim() != "image/jpeg") fail(415, "unsupported_media_type")
        val bytes = request.body
        if (bytes.size !in 1..MAX_CHAT_PHOTO) fail(413, "photo_too_large")
        val (width, height) = jpegSize(bytes)?.takeIf { (w, h) -> w in 1..1600 && h in 1..1600 } ?: fail(422, "invalid_photo")
        val existing = state.chatPhotos[id]
        if (existing != null && (existing.owner !== account || existing.message != null)) fail(409, "photo_exists")
        state.chatPhotos[id] = ChatPhoto(id, account, bytes, width, height)
        json(if (existing == null) 201 else 200, photoJson(state.chatPhotos.getValue(id)))
    }

    route("GET", "$CHAT/photos/{}") { request ->
        val account = courier(request)
        val photo = state.chatPhotos[request.uuidParam(0)]?.takeIf { it.owner === account } ?: fail(404, "not_found")
        Reply(200, photo.bytes, "image/jpeg")
    }

    route("DELETE", "$CHAT/photos/{}") { request ->
        val account = courier(request)
        val id = request.uuidParam(0)
        val photo = state.chatPhotos[id]
        if (photo != null) {
            if (photo.owner !== account) fail(404, "not_found")
            if (photo.message != null) fail(409, "photo_in_message")
            state.chatPhotos.remove(id)
        }
        noContent()
    }
}

internal fun StubServer.addMessage(
    account: Account, kind: String, author: String, text: String, requestId: String, photos: List<ChatPhoto>,
): ChatMessage {
    val message = ChatMessage(
        newId(), (account.chat.messages.lastOrNull()?.sequence ?: 0L) + 1, kind, author, text, requestId, now(), photos,
    )
    photos.forEach { it.message = message.id }
    account.chat.messages += message
    // What the courier sends, they have read.
    if (kind == "courier") account.chat.read = message.sequence
    return message
}

internal fun messageJson(account: Account, message: ChatMessage) = JSONObject()
    .put("id", message.id).put("courier_id", account.id).put("sequence", message.sequence)
    .put("author_kind", message.authorKind).put("author_name", message.authorName).put("body", message.body)
    .put("client_request_id", message.requestId).put("created_at", iso(message.createdAt))
    .put("photos", JSONArray(message.photos.map(::photoJson)))

private fun photoJson(photo: ChatPhoto) = JSONObject()
    .put("id", photo.id).put("width", photo.width).put("height", photo.height).put("size_bytes", photo.bytes.size)

private fun summaryJson(account: Account): JSONObject {
    val chat = account.chat
    return JSONObject().put("courier_id", account.id)
        .put("unread_count", chat.messages.count { it.authorKind == "staff" && it.sequence > chat.read })
        .put("read_sequence", chat.read).put("last_sequence", chat.messages.lastOrNull()?.sequence ?: 0L)
}

/** Width and height from a JPEG's start-of-frame segment, or null when there is none. */
internal fun jpegSize(bytes: ByteArray): Pair<Int, Int>? {
    fun at(index: Int) = bytes[index].toInt() and 0xFF
    if (bytes.size < 4 || at(0) != 0xFF || at(1) != 0xD8) return null
    var index = 2
    while (index + 8 < bytes.size) {
        if (at(index) != 0xFF) return null
        val marker = at(index + 1)
        when {
            marker == 0xFF -> index++
            marker == 0x01 || marker in 0xD0..0xD7 -> index += 2
            marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC ->
                return (at(index + 7) shl 8 or at(index + 8)) to (at(index + 5) shl 8 or at(index + 6))
            marker == 0xD9 || marker == 0xDA -> return null
            else -> index += 2 + (at(index + 2) shl 8 or at(index + 3))
        }
    }
    return null
}
