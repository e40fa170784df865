/*
 * Turns each ChatApi call into one HTTPS request against the chat service's endpoints under
 * /v1/operations/chat/me. Each public method builds a path, a query or a JSON body and passes it
 * to the private request helper, which suspends until the OkHttp call finishes and returns the raw
 * response bytes. The caller then parses those bytes with ChatJson against the account. One client
 * serves all calls; it never follows redirects, never retries after a connection failure and stops
 * each call after 25 seconds.
 */
package com.teldavia.courier.chat

import com.teldavia.courier.auth.AuthException
import com.teldavia.courier.auth.AuthProblem
import com.teldavia.courier.business.uuid
import com.teldavia.courier.data.CourierServer
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONObject

/**
 * The origin comes from CourierServer.origin when that is not null, otherwise from the fixed
 * fallback URL.
 */
class HttpChatApi(origin: String = CourierServer.origin ?: "https://api.chat-service.example/") : ChatApi {
    private val base = origin.toHttpUrl()
    private val client = OkHttpClient.Builder()
        .followRedirects(false)
        .followSslRedirects(false)
        .retryOnConnectionFailure(false)
        .callTimeout(25, TimeUnit.SECONDS)
        .build()

    init {
        // Construction throws unless the origin is HTTPS or a loopback host, so bearer tokens go
        // over plain HTTP only to the local machine.
        require(base.isHttps || base.host in setOf("127.0.0.1", "localhost"))
    }

    override suspend fun summary(access: String, account: String): ChatSummary =
        ChatJson.summary(request(access).decodeToString(), account)

    override suspend fun messages(access: String, account: String, before: Long?, after: Long?): ChatPage {
        // A page reads in one direction per call, so passing both cursors throws; the page size is
        // fixed at 50.
        require(before == null || after == null)
        val query = buildMap {
            put("limit", "50")
            before?.let { put("before", it.toString()) }
            after?.let { put("after", it.toString()) }
        }
        return ChatJson.page(request(access, "/messages", query = query).decodeToString(), account)
    }

    /**
     * The draft must already hold a requestId, because checkNotNull throws otherwise; it is sent
     * as client_request_id after uuid().
     */
    override suspend fun send(access: String, account: String, draft: ChatDraft): ChatMessage {
        val body = JSONObject()
            .put("client_request_id", checkNotNull(draft.requestId).uuid())
            .put("body", draft.body)
            .put("photo_ids", JSONArray(draft.photos))
            .toString()
            .toByteArray()
        return ChatJson.message(
            JSONObject(request(access, "/messages", "POST", body).decodeToString()),
            account,
        )
    }

    override suspend fun read(access: String, account: String, sequence: Long): ChatSummary =
        ChatJson.summary(
            request(
                access,
                "/read",
                "POST",
                JSONObject().put("sequence", sequence).toString().toByteArray(),
            ).decodeToString(),
            account,
        )

    override suspend fun upload(access: String, id: String, bytes: ByteArray): ChatPhoto {
        // Only 1 to 5,242,880 bytes are accepted, so an empty or larger image throws before any
        // network traffic.
        require(bytes.size in 1..5242880)
        // The returned photo must carry the same id that was uploaded, or an
        // IllegalArgumentException is thrown.
        return ChatJson.photo(
            JSONObject(
                request(
                    access = access,
                    path = "/photos/${id.uuid()}",
                    method = "PUT",
                    bytes = bytes,
                    type = "image/jpeg",
                ).decodeToString(),
            ),
        ).also { require(it.id == id) }
    }

    /**
     * Downloads raise the size limit to 5,242,880 bytes and set image, so the response must be
     * image/jpeg.
     */
    override suspend fun photo(access: String, id: String): ByteArray =
        request(access, "/photos/${id.uuid()}", limit = 5242880L, image = true)

    override suspend fun discard(access: String, id: String) {
        request(access, "/photos/${id.uuid()}", "DELETE")
    }

    private suspend fun request(
        access: String,
        path: String = "",
        method: String = "GET",
        bytes: ByteArray? = null,
        type: String = "application/json",
        query: Map<String, String> = emptyMap(),
        limit: Long = 2097152L,
        image: Boolean = false,
    ): ByteArray = suspendCancellableCoroutine { continuation ->
        val url = base.newBuilder()
            .encodedPath("/v1/operations/chat/me$path")
            .apply { query.forEach { addQueryParameter(it.key, it.value) } }
            .build()
        // A null bytes argument gives a bodiless request, as used by GET and DELETE.
        val body = bytes?.let {
            object : RequestBody() {
                override fun contentType() = type.toMediaType()
                override fun contentLength() = it.size.toLong()
                override fun writeTo(sink: BufferedSink) {
                    sink.write(it)
                }
                /**
                 * Marking the body one-shot tells OkHttp it must not send these bytes a second
                 * time.
                 */
                override fun isOneShot() = true
            }
        }
        val request = Request.Builder()
            .url(url)
            .header("Authorization", "Bearer $access")
            .header("Cache-Control", "no-store")
            .header("Accept", if (image) "image/jpeg" else "application/json")
            .method(method, body)
            .build()
        val call = client.newCall(request)
        // Cancelling the coroutine cancels the HTTP call, and any resume that arrives after
        // cancellation is ignored.
        continuation.invokeOnCancellation { call.cancel() }
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                continuation.resumeWithException(e)
            }

            override fun onResponse(call: Call, response: Response) {
                continuation.resumeWith(
                    runCatching {
                        // use closes the response on every path, including each of the throws
                        // below.
                        response.use { response ->
                            if (response.code == 401) throw AuthException(AuthProblem.Expired)
                            if (!response.isSuccessful) throw ChatHttpException(response.code)
                            if (image && (
                                    response.body.contentType()?.type != "image" ||
                                    response.body.contentType()?.subtype != "jpeg"
                                )
                            ) {
                                // An image response of any other type is reported as a bad-gateway
                                // error.
                                throw ChatHttpException(502)
                            }
                            response.body.source().run {
                                // Buffer one byte past the limit to detect oversized bodies.
                                request(limit + 1)
                                // With the default limit of 2,097,152, the source asks for
                                // 2,097,153 bytes. A shorter body hits end of stream and stays
                                // fully buffered, while a body of at least 2,097,153 bytes fills
                                // the buffer past the limit and fails.
                                if (buffer.size > limit) error("Chat response too large")
                                readByteArray()
                            }
                        }
                    },
                )
            }
        })
    }
}
