/*
 * Implements the operations and tracking transports over HTTPS for GPS-pilot enrolment, location
 * sessions, custody conditions, earnings, push subscriptions, photo uploads and shifts. Most calls
 * go through request, which builds a URL under /v1/operations/, attaches the bearer token, chooses
 * the HTTP method and hands off to execute. execute reads a size-capped body and turns failures
 * into AuthException or OperationsException. parse wraps decoding so that malformed responses
 * become OperationsProblem.Unavailable, while auth, operations and cancellation errors pass
 * through unchanged. One OkHttpClient is shared by every call, and gpsAgreement builds its own
 * request because it expects a PDF rather than JSON.
 */
package com.teldavia.courier.business

import com.teldavia.courier.auth.AuthException
import com.teldavia.courier.data.CourierServer
import com.teldavia.courier.auth.AuthProblem
import com.teldavia.courier.tracking.TrackPoint
import com.teldavia.courier.tracking.TrackingApi
import com.teldavia.courier.tracking.TrackingSession
import com.teldavia.courier.tracking.parseTrackingSession
import java.io.File
import java.io.IOException
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.CookieJar
import okhttp3.Headers
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/** Operations transport. It follows no redirects and stores no cookies from the origin.
Actor identity travels only in Authorization. */
class HttpOperationsApi(
    private val base: HttpUrl,
    allowLocalTest: Boolean = false,
) : OperationsApi, TrackingApi {
    /**
     * Uses the configured origin when there is one, and allows plain-HTTP loopback only in that
     * case; otherwise it falls back to a fixed HTTPS base.
     */
    constructor() : this((CourierServer.origin ?: "https://api.operations-backend.example/").toHttpUrl(), CourierServer.origin != null)

    init {
        require(base.isHttps || (allowLocalTest && base.host == "127.0.0.1"))
        // The base must carry no credentials, query or fragment, because requests replace the
        // whole path and append their own query parameters.
        require(base.username.isEmpty() && base.password.isEmpty() && base.query == null && base.fragment == null)
    }

    /**
     * No cookies, no redirects and no silent retries; a 3xx therefore reaches execute as an
     * unsuccessful response and maps to Unavailable. The 30-second call timeout bounds the whole
     * exchange, including the body read.
     */
    internal val client = OkHttpClient.Builder()
        .cookieJar(CookieJar.NO_COOKIES).followRedirects(false).followSslRedirects(false)
        .retryOnConnectionFailure(false).connectTimeout(10, java.util.concurrent.TimeUnit.SECONDS)
        .readTimeout(20, java.util.concurrent.TimeUnit.SECONDS).callTimeout(30, java.util.concurrent.TimeUnit.SECONDS)
        .build()

    /**
     * Delegates to the gpsProfile form that takes the limit first, inside parse.
     */
    suspend fun gpsProfile(access: String, historyLimit: Int = 0): GpsProfile = parse { gpsProfile(historyLimit, access) }

    internal suspend fun signupSurvey(access: String): SignupSurvey = parse {
        SignupSurvey.parse(JSONObject(request(access, "gps-pilot/me/signup-survey")))
    }

    /**
     * An explicit PUT makes request send the survey JSON as the body.
     */
    internal suspend fun saveSignupSurvey(access: String, survey: SignupSurvey): SignupSurvey = parse {
        SignupSurvey.parse(
            JSONObject(
                request(
                    access, "gps-pilot/me/signup-survey", survey.json(),
                    method = "PUT"
                )
            )
        )
    }

    /**
     * If the server returns a different version or blank text, require throws
     * IllegalArgumentException, which parse reports as Unavailable.
     */
    suspend fun conductText(access: String, version: String): String = parse {
        val body = JSONObject(request(access, "gps-pilot/me/conduct"))
        require(body.getString("version") == version)
        body.getString("text").also { require(it.isNotBlank()) }
    }

    /**
     * A non-null body with no method becomes a POST; it is not wrapped in parse, so only execute's
     * errors can surface.
     */
    suspend fun acceptConduct(access: String, version: String) {
        request(
            access, "gps-pilot/me/conduct",
            JSONObject().put("version", version), expected = 204
        )
    }

    /**
     * POST with no body sends an empty JSON-typed payload.
     */
    suspend fun withdrawGps(access: String) {
        request(access, "gps-pilot/me/withdraw", expected = 204, method = "POST")
    }

    /** Fetches only the no-store agreement PDF; redirects are not followed. */
    suspend fun gpsAgreement(access: String): ByteArray = withContext(Dispatchers.IO) {
        // Sets the absolute path directly rather than calling request, so no offset or limit
        // parameters are added.
        val url = base.newBuilder().encodedPath("/v1/operations/gps-pilot/me/agreement").build()
        val request = Request.Builder().url(url).header("Authorization", "Bearer $access")
            .header("Accept", "application/pdf").header("Cache-Control", "no-store").build()
        try {
            client.newCall(request).execute().use { response ->
                if (response.code == 401) throw AuthException(AuthProblem.Expired)
                // Compares only the media type, so "application/pdf; charset=binary" still passes.
                if (response.code != 200 || response.header("Content-Type")?.substringBefore(';') != "application/pdf") {
                    throw OperationsException(OperationsProblem.Unavailable)
                }
                val source = response.body.source()
                // The agreement cap, 5,242,880 bytes. A body of exactly that size is still
                // accepted.
                source.request(MAX_AGREEMENT_BYTES + 1L)
                // source.request stops at end of stream, so the buffer then holds the whole body;
                // only a body longer than the cap leaves more than MAX_AGREEMENT_BYTES buffered.
                if (source.buffer.size > MAX_AGREEMENT_BYTES) throw OperationsException(OperationsProblem.Unavailable)
                // Rejects anything not starting with the PDF signature; a body shorter than five
                // bytes also fails, because take(5) returns fewer bytes.
                source.readByteArray()
                    .also { if (!it.take(5).toByteArray().contentEquals("%PDF-".toByteArray())) throw OperationsException(OperationsProblem.Unavailable) }
            }
        } catch (_: IOException) {
            // Transport failures during the call or the read become Network.
            throw OperationsException(OperationsProblem.Network)
        }
    }

    override suspend fun conditions(access: String) = parse {
        parseCustodyConditions(request(access, "custodies/me/inspections"))
    }

    override suspend fun startTracking(access: String, id: String, consentVersion: String): TrackingSession = parse {
        // The id passes through uuid before it is sent, as in every path and body id below.
        val body = JSONObject().put("id", uuid(id)).put("consent_version", consentVersion)
        parseTrackingSession(JSONObject(request(access, "location-sessions/me", body)))
    }

    override suspend fun trackingSessions(access: String) = parse {
        // One malformed session fails the whole list, since parse turns the exception into
        // Unavailable.
        val sessions = JSONArray(request(access, "location-sessions/me"))
        List(sessions.length()) { parseTrackingSession(sessions.getJSONObject(it)) }
    }

    override suspend fun trackingPoints(access: String, id: String, points: List<TrackPoint>) {
        // Batches must hold 1 to 60 points; this require sits outside parse, so a violation
        // escapes as IllegalArgumentException before any network call.
        require(points.size in 1..60)
        request(
            access, "location-sessions/me/${uuid(id)}/points",
            JSONObject().put("points", JSONArray().apply { points.forEach { put(it.json()) } }),
            expected = 204,
        )
    }

    /**
     * With stoppedAt null, JSONObject.put removes the key and the body is {}; 0 becomes
     * "1970-01-01T00:00:00Z".
     */
    override suspend fun stopTracking(access: String, id: String, stoppedAt: Long?) {
        request(
            access, "location-sessions/me/${uuid(id)}/stop",
            JSONObject().put("stopped_at", stoppedAt?.let { Instant.ofEpochMilli(it).toString() }),
        )
    }

    override suspend fun conditionPhoto(url: String): ByteArray = fetchConditionPhoto(url)

    override suspend fun deposits(access: String) = parse { parseEquipmentDeposits(request(access, "couriers/me/stripe-deposits")) }

    /**
     * Returns the raw JSON text without parsing.
     */
    override suspend fun details(access: String) = request(access, "couriers/me/details")

    override suspend fun hubs(access: String) = request(access, "hubs")

    /**
     * Passing offset adds offset and limit=LEDGER_PAGE_SIZE to the query.
     */
    override suspend fun earnings(access: String, offset: Int) = parse {
        OperationsJson.ledger(JSONArray(request(access, "couriers/me/earnings-transactions", offset = offset)))
    }

    suspend fun payouts(access: String, offset: Int): PayoutPage = parse {
        // Filled by the onHeaders callback, which runs only after a successful response with the
        // expected code; a missing or non-numeric header leaves null.
        var available: Long? = null
        val body = request(
            access, "couriers/me/earnings-transactions", offset = offset,
            query = mapOf("type" to "payout", "active_only" to "true"),
        ) { headers -> available = headers["X-Available-For-Payout-Pence"]?.toLongOrNull() }
        OperationsJson.payouts(JSONArray(body), offset, available)
    }

    suspend fun registerPush(access: String, installationId: String, fid: String) {
        request(
            access,
            "push/native/subscriptions",
            JSONObject().put("installation_id", uuid(installationId)).put("fid", fid),
            expected = 201
        )
    }

    suspend fun unregisterPush(access: String, installationId: String) {
        request(
            access,
            "push/native/subscriptions/${uuid(installationId)}",
            expected = 204,
            method = "DELETE"
        )
    }

    /**
     * File.length() is 0 for a missing file, so the size is then sent as 0.
     */
    override suspend fun sign(access: String, file: File, custodyId: String): SignedPhoto {
        val body = request(
            access, "uploads/sign",
            JSONObject()
                .put("purpose", "bag_inspection").put("content_type", "image/jpeg")
                .put("size_bytes", file.length()).put("custody_id", uuid(custodyId)), expected = 201,
        )
        // Only decoding sits inside parse; request errors propagate directly.
        return parse { parseSignedPhoto(body) }
    }

    /**
     * let {} discards the response text so the function returns Unit.
     */
    override suspend fun confirm(access: String, fileUrl: String) = request(
        access, "uploads/confirm", JSONObject().put("file_url", fileUrl), expected = 204,
    ).let {}

    override suspend fun upload(signed: SignedPhoto, file: File) = uploadSignedPhoto(signed, file)

    /**
     * Returns the raw response text of the 201 response.
     */
    override suspend fun start(access: String, photos: List<String>, requestId: String, custodyId: String) =
        request(
            access, "shifts/start",
            JSONObject()
                .put("inspection_photos", JSONArray(photos))
                .put("request_id", uuid(requestId))
                .put("custody_id", uuid(custodyId)), expected = 201,
        )

    override suspend fun completedShifts(access: String) = parse {
        parseCompletedShifts(request(access, "shifts/me", query = mapOf("status" to "completed")))
    }

    override suspend fun verification(access: String, shiftId: String) = parse {
        parseShiftVerification(request(access, "shifts/me/${uuid(shiftId)}/verification"), shiftId)
    }

    /**
     * Unlike sign, this expects 200, and the same body text is parsed twice.
     */
    override suspend fun signClosing(access: String, shiftId: String, file: File) = parse {
        val body = request(
            access, "shifts/${uuid(shiftId)}/end-inspection/uploads/sign",
            JSONObject().put("purpose", "bag_inspection").put("content_type", "image/jpeg").put("size_bytes", file.length()),
        )
        ClosingUpload(
            uuid(JSONObject(body).getString("upload_id")),
            JSONObject(body).getString("upload_url"),
        )
    }

    /**
     * Forwards to the uploadClosing overload that takes the signed upload first.
     */
    override suspend fun uploadClosing(shiftId: String, signed: ClosingUpload, file: File) = uploadClosing(signed, shiftId, file)

    /**
     * Wraps the inspection under "inspection", whereas submitClosing sends its JSON as the whole
     * body to a different path.
     */
    override suspend fun end(access: String, shiftId: String, inspection: ClosingRequest): String {
        return request(
            access,
            "shifts/${uuid(shiftId)}/end",
            JSONObject().put("inspection", inspection.json())
        )
    }

    override suspend fun submitClosing(access: String, shiftId: String, inspection: ClosingRequest) =
        request(access, "shifts/${uuid(shiftId)}/end-inspection", inspection.json()).let {}

    internal suspend fun request(
        access: String,
        path: String,
        body: JSONObject? = null,
        expected: Int = 200,
        offset: Int? = null,
        method: String? = null,
        query: Map<String, String> = emptyMap(),
        onHeaders: ((Headers) -> Unit)? = null,
    ): String = withContext(Dispatchers.IO) {
        // encodedPath replaces any path on base, and path is inserted without escaping, so callers
        // must pass already-safe segments.
        val url = base.newBuilder().encodedPath("/v1/operations/$path").apply {
            if (offset != null) {
                addQueryParameter("offset", offset.toString())
                addQueryParameter("limit", LEDGER_PAGE_SIZE.toString())
            }
            // addQueryParameter percent-encodes each key and value, e.g. active_only=true.
            query.forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        val request = Request.Builder().url(url)
            .header("Authorization", "Bearer $access").header("Accept", "application/json")
            .header("Cache-Control", "no-store")
            .apply {
                // GET when there is no body, POST when there is one, unless the caller names a
                // method.
                val httpMethod = method ?: if (body == null) "GET" else "POST"
                // OkHttp rejects a POST or PUT with no body, so an absent body becomes zero bytes;
                // for GET and DELETE any body is dropped.
                val payload = if (httpMethod == "POST" || httpMethod == "PUT") body?.toString()?.toByteArray() ?: ByteArray(0) else null
                method(
                    httpMethod,
                    payload?.let { oneShot(it.size.toLong(), "application/json") { sink -> sink.write(it) } })
            }
            .build()
        // execute runs inside withContext(Dispatchers.IO) because its call blocks.
        execute(request, expected, onHeaders)
    }

    /**
     * A null expected disables the 401 and 403 auth mapping and the status-code check; request
     * always passes an Int.
     */
    internal fun execute(request: Request, expected: Int?, onHeaders: ((Headers) -> Unit)? = null): String = try {
        client.newCall(request).execute().use { response ->
            val source = response.body.source()
            // The 2 MiB cap applies before the status check, so oversized error bodies also become
            // Unavailable.
            source.request(JSON_RESPONSE_BYTES + 1)
            if (source.buffer.size > JSON_RESPONSE_BYTES) throw OperationsException(OperationsProblem.Unavailable)
            val text = source.readUtf8()
            if (!response.isSuccessful) {
                // A missing "error" field or a non-JSON body yields "", which matches no specific
                // case below.
                val code = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                if (expected != null && response.code == 401) throw AuthException(AuthProblem.Expired)
                if (expected != null && response.code == 403 && code == "account_disabled") throw AuthException(AuthProblem.Disabled)
                throw OperationsException(
                    when {
                        // Server error codes win over status: a 409 with "shift_already_active"
                        // gives AlreadyActive, not Conflict.
                        code == "shift_already_active" -> OperationsProblem.AlreadyActive
                        code == "closing_photos_required" -> OperationsProblem.ClosingPhotosRequired
                        code == "bag_offline" -> OperationsProblem.BagOffline
                        code == "no_active_custody" -> OperationsProblem.NoBag
                        response.code == 429 -> OperationsProblem.RateLimited
                        // Without an expected code, a 403 is reported as Unavailable rather than
                        // Forbidden.
                        expected == null && response.code == 403 -> OperationsProblem.Unavailable

                        response.code == 403 -> OperationsProblem.Forbidden
                        response.code == 409 -> OperationsProblem.Conflict

                        response.code == 400 || response.code == 422 -> OperationsProblem.InvalidRequest
                        else -> OperationsProblem.Unavailable
                    }
                )
            }
            // A success with another code, such as 200 where 204 was expected, is treated as
            // Unavailable.
            if (expected != null && response.code != expected) throw OperationsException(OperationsProblem.Unavailable)
            onHeaders?.invoke(response.headers)
            text
        }
    } catch (_: IOException) {
        throw OperationsException(OperationsProblem.Network)
    }

    /**
     * Cancellation, operations and auth errors pass through unchanged; any other exception, such
     * as JSONException, becomes Unavailable.
     */
    private suspend fun <T> parse(block: suspend () -> T): T = try {
        block()
    } catch (exception: CancellationException) {
        throw exception
    } catch (exception: OperationsException) {
        throw exception
    } catch (exception: AuthException) {
        throw exception
    } catch (_: Exception) {
        throw OperationsException(OperationsProblem.Unavailable)
    }

    /**
     * Defaults to a JPEG content type; request overrides it with application/json.
     */
    internal fun oneShot(size: Long, type: String = "image/jpeg", write: (BufferedSink) -> Unit): RequestBody =
        OneShotRequestBody(type, size, write)

    private companion object {
        // 2 MiB, which is 2,097,152 bytes.
        const val JSON_RESPONSE_BYTES = 2L * 1024 * 1024
        const val MAX_AGREEMENT_BYTES = 5L * 1024 * 1024
    }
}
