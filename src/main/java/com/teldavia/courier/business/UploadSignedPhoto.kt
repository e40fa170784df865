/*
 * Validates both URLs of a SignedPhoto and, if they pass, PUTs the file to the upload URL on the
 * IO dispatcher. A failed check throws OperationsProblem.Unavailable.
 */
package com.teldavia.courier.business

import com.teldavia.courier.data.CourierServer
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

suspend fun HttpOperationsApi.uploadSignedPhoto(
    signed: SignedPhoto,
    file: File,
) {
    withContext(Dispatchers.IO) {
        val upload = signed.uploadUrl.toHttpUrl()
        val stored = signed.fileUrl.toHttpUrl()
        // The HTTPS and port checks, and the upload host check, are waived for URLs that
        // CourierServer.serves accepts. The stored host must still equal the upload host, and both
        // encoded paths must be identical and start with /pixel-bag-photos/. The upload URL may
        // keep a query, but the stored URL may have neither a query nor a fragment.
        if (
            !upload.isHttps && !CourierServer.serves(upload) ||
            upload.host != "s3.storage.example" && !CourierServer.serves(upload) ||
            upload.port != 443 && !CourierServer.serves(upload) ||
            !stored.isHttps && !CourierServer.serves(stored) ||
            stored.host != upload.host ||
            stored.port != 443 && !CourierServer.serves(stored) ||
            upload.username.isNotEmpty() ||
            upload.password.isNotEmpty() ||
            stored.username.isNotEmpty() ||
            stored.password.isNotEmpty() ||
            !upload.encodedPath.startsWith("/pixel-bag-photos/") ||
            upload.encodedPath != stored.encodedPath ||
            upload.fragment != null ||
            stored.query != null ||
            stored.fragment != null
        ) {
            throw OperationsException(OperationsProblem.Unavailable)
        }
        // The upload is one PUT whose body streams the file from disk when written.
        execute(
            Request.Builder()
                .url(upload)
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
