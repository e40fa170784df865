/*
 * PUTs a closing photo file to a signed URL on the IO dispatcher after validating that URL. A
 * failed check throws OperationsProblem.Unavailable.
 */
package com.teldavia.courier.business

import com.teldavia.courier.data.CourierServer
import java.io.File
import kotlin.text.Regex
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun HttpOperationsApi.uploadClosing(
    signed: ClosingUpload,
    shiftId: String,
    file: File,
) {
    withContext(Dispatchers.IO) {
        val url = signed.url.toHttpUrl()
        // The path must match this escaped prefix in full, followed by four digits, a slash, two
        // digits, a slash, and a 36-character name of lowercase hex and hyphens ending in .jpg.
        val prefix = "/pixel-bag-photos/shifts/${shiftId.uuid()}/incoming/"
        // Because && binds tighter than ||, the HTTPS, host and port checks are each waived when
        // CourierServer.serves accepts the URL. Credentials and fragments are refused in every
        // case.
        if (
            !url.isHttps && !CourierServer.serves(url) ||
            url.host != "s3.storage.example" && !CourierServer.serves(url) ||
            url.port != 443 && !CourierServer.serves(url) ||
            url.username.isNotEmpty() ||
            url.password.isNotEmpty() ||
            url.fragment != null ||
            !Regex(Regex.escape(prefix) + "[0-9]{4}/[0-9]{2}/[0-9a-f-]{36}\\.jpg")
                .matches(url.encodedPath)
        ) {
            throw OperationsException(OperationsProblem.Unavailable)
        }
        // The file length is read before the request is built, and the file is opened only when
        // the body is written.
        execute(
            Request.Builder()
                .url(url)
                .put(
                    oneShot(file.length()) { sink ->
                        file.inputStream().use { input ->
                            input.copyTo(sink.outputStream())
                        }
                    },
                ).build(),
            null,
        )
    }
}
