/*
 * Downloads a condition photo as bytes on the IO dispatcher after checking the URL's path shape.
 * Only a 200 response with a JPEG, PNG or WebP content type and a body of at most ten MiB is
 * returned. Every rejection throws OperationsProblem.Unavailable, and an IOException from the call
 * or the read becomes OperationsProblem.Network.
 */
package com.teldavia.courier.business

import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun HttpOperationsApi.fetchConditionPhoto(url: String): ByteArray =
    withContext(Dispatchers.IO) {
        val httpUrl = url.toHttpUrl()
        // The count is checked first so segments[2] and segments[3] are always in range before
        // safeConditionPhoto runs.
        val segments = httpUrl.pathSegments
        // Only photo paths of the expected shape are fetched.
        if (segments.size !in 7..8 ||
            !safeConditionPhoto(url, segments[2], segments[3])
        ) {
            throw OperationsException(OperationsProblem.Unavailable)
        }
        try {
            client.newCall(
                Request.Builder().url(httpUrl).header("Cache-Control", "no-store").build(),
            ).execute().use { response ->
                val contentType = response.header("Content-Type")?.substringBefore(';')
                if (response.code != 200 || contentType !in setOf("image/jpeg", "image/png", "image/webp")) {
                    throw OperationsException(OperationsProblem.Unavailable)
                }
                val source = response.body.source()
                // Buffer at most one byte past the ten MiB limit so an oversized body
                // is rejected without being read whole.
                source.request((10 * 1024 * 1024 + 1).toLong())
                // A body of exactly 10,485,760 bytes passes, while one more byte is refused.
                if (source.buffer.size > 10 * 1024 * 1024L) {
                    throw OperationsException(OperationsProblem.Unavailable)
                }
                source.readByteArray()
            }
        } catch (error: IOException) {
            throw OperationsException(OperationsProblem.Network)
        }
    }
