package com.teldavia.courier.push

import com.teldavia.courier.business.uuid

/**
 * What a push notification points at: a chat message (`chat = true`) or a
 * bag that came online (`chat = false`).
 */
data class PushTarget(val id: String, val chat: Boolean)

/**
 * Returns null for another account, an unknown type, or a missing or unparsable id.
 */
fun pushTarget(data: Map<String, String>, account: String): PushTarget? {
  /**
   * A missing account_id never equals account, so such pushes are dropped.
   */
  if (data["account_id"] != account) return null
  val chat = when (data["type"]) {
    "courier_chat_message" -> true
    "bag_online" -> false
    else -> return null
  }
  // A missing or malformed id makes the push be ignored.
  val id = runCatching {
    uuid(checkNotNull(data[if (chat) "message_id" else "bag_id"]))
  }.getOrNull() ?: return null
  return PushTarget(id, chat)
}
