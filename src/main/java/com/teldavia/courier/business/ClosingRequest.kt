/*
 * Carries an idempotency key and exactly four distinct upload ids, and turns them into the JSON
 * request body.
 */
package com.teldavia.courier.business

import org.json.JSONArray
import org.json.JSONObject

data class ClosingRequest(val id: String, val uploads: List<String>) {
    init {
        id.uuid()
        require(uploads.size == 4 && uploads.distinct().size == 4)
        uploads.forEach(String::uuid)
    }

    fun json(): JSONObject = JSONObject()
        .put("idempotency_key", id)
        .put("upload_ids", JSONArray(uploads))
}
