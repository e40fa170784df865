/*
 * Wraps a write callback as an OkHttp request body with a fixed media type and declared length.
 */
package com.teldavia.courier.business

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okio.BufferedSink

internal class OneShotRequestBody(
    private val type: String,
    private val size: Long,
    private val write: (BufferedSink) -> Unit,
) : RequestBody() {
    override fun contentType() = type.toMediaType()

    /**
     * The declared size must equal the bytes that write emits.
     */
    override fun contentLength(): Long = size

    /**
     * OkHttp will not replay a one-shot body when it retries.
     */
    override fun isOneShot(): Boolean = true

    override fun writeTo(sink: BufferedSink) {
        write(sink)
    }
}
