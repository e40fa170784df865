/*
 * Reads upload_url and file_url from a JSON object into a SignedPhoto. A missing key throws
 * JSONException.
 */
package com.teldavia.courier.business

import org.json.JSONObject

internal fun parseSignedPhoto(result: String): SignedPhoto {
    val response = JSONObject(result)
    return SignedPhoto(
        uploadUrl = response.getString("upload_url"),
        fileUrl = response.getString("file_url"),
    )
}
