/*
 * Implements the courier identity calls by sending JSON to fixed paths under /v1/identity/courier/
 * through one OkHttp client. Every public call goes through request, which runs on the IO
 * dispatcher, limits the response body size and maps HTTP status codes and server error codes to
 * AuthProblem values. Network IOExceptions become Network. Successful bodies are then parsed by
 * AuthJson or parseSessions, and any parse failure becomes Unavailable. The init checks run before
 * the client is built, so a rejected base URL fails at construction.
 */
package com.teldavia.courier.auth

import java.io.IOException
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import com.teldavia.courier.data.CourierServer
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.BufferedSink
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class HttpNativeAuthApi(
  private val base: HttpUrl,
  allowLocalTest: Boolean = false,
) : NativeAuthApi {
  /**
   * Plain HTTP to localhost is allowed only when CourierServer.origin is set; otherwise the
   * default HTTPS origin is used.
   */
  constructor() : this((CourierServer.origin ?: "https://api.courier.example/").toHttpUrl(), CourierServer.origin != null)

  init {
    require(
      base.isHttps ||
        (allowLocalTest && base.host in setOf("localhost", "127.0.0.1")),
    )
    // request replaces only the path, so any user info, query or fragment in base would be sent on
    // every call.
    require(
      base.username.isEmpty() &&
        base.password.isEmpty() &&
        base.query == null &&
        base.fragment == null,
    )
  }

  /**
   * Redirects are not followed, so a 3xx response reaches request and maps to Unavailable. The
   * call timeout caps each whole exchange at 20 seconds.
   */
  private val client = OkHttpClient.Builder()
    .cookieJar(CookieJar.NO_COOKIES)
    .followRedirects(false)
    .followSslRedirects(false)
    .retryOnConnectionFailure(false)
    .connectTimeout(10, TimeUnit.SECONDS)
    .readTimeout(15, TimeUnit.SECONDS)
    .callTimeout(20, TimeUnit.SECONDS)
    .build()

  /**
   * Only the email is trimmed; the password is sent exactly as given.
   */
  override suspend fun login(email: String, password: String): TokenPair =
    pair(request(
      "login",
      JSONObject()
        .put("email", email.trim())
        .put("password", password),
    ))

  @Throws(AuthException::class, JSONException::class)
  override suspend fun refresh(token: String): TokenPair =
    pair(request("refresh", JSONObject().put("refresh_token", token)))

  // A network failure is retried once; other problems are passed on.
  override suspend fun sessions(access: String): List<CourierSession> = try {
    parseSessions(sessionJson(access))
  } catch (error: AuthException) {
    // A parse failure surfaces as Unavailable, so it is rethrown here rather than retried.
    if (error.problem != AuthProblem.Network) throw error
    parseSessions(sessionJson(access))
  }

  override suspend fun me(access: String): CourierProfile {
    // With no JSON body, request sends a GET.
    val value = request("me", null, access = access)
    return try {
      AuthJson.profile(JSONObject(value))
    } catch (_: Exception) {
      throw AuthException(AuthProblem.Unavailable)
    }
  }

  override suspend fun logout(token: String) {
    // Because empty is true, the call succeeds only on 204; a 200 counts as Unavailable.
    request(
      path = "logout",
      json = JSONObject().put("refresh_token", token),
      empty = true,
    )
  }

  override suspend fun changePassword(
    access: String,
    current: String,
    replacement: String,
  ) {
    request(
      path = "change-password",
      json = JSONObject()
        .put("current_password", current)
        .put("new_password", replacement),
      access = access,
      empty = true,
    )
  }

  private fun pair(value: String): TokenPair = try {
    AuthJson.pair(JSONObject(value))
  } catch (_: Exception) {
    throw AuthException(AuthProblem.Unavailable)
  }

  private inline fun <T> parse(block: () -> T): T = try {
    block()
  } catch (_: Exception) {
    throw AuthException(AuthProblem.Unavailable)
  }

  private suspend fun sessionJson(access: String): String =
    request("sessions", access = access)

  /**
   * Each item needs a UUID id and an ISO-8601 last_seen_at. The id is rewritten in the canonical
   * UUID form. Duplicate ids, or two entries with is_current true, turn the whole list into
   * Unavailable.
   */
  private fun parseSessions(value: String): List<CourierSession> = try {
    val array = JSONArray(value)
    buildList {
      for (index in 0 until array.length()) {
        val item = array.getJSONObject(index)
        add(
          CourierSession(
            id = UUID.fromString(item.getString("id")).toString(),
            userAgent = if (item.isNull("user_agent")) {
              null
            } else {
              item.getString("user_agent")
            },
            lastSeenAt = Instant.parse(item.getString("last_seen_at")).toEpochMilli(),
            current = item.getBoolean("is_current"),
          ),
        )
      }
    }.also { sessions ->
      require(
        sessions.map { it.id }.distinct().size == sessions.size &&
          sessions.count { it.current } <= 1,
      )
    }
  } catch (_: Exception) {
    throw AuthException(AuthProblem.Unavailable)
  }

  private suspend fun request(
    path: String,
    json: JSONObject? = null,
    access: String? = null,
    empty: Boolean = false,
  ): String = withContext(Dispatchers.IO) {
    // encodedPath replaces the whole path, so any path on base is dropped.
    val builder = Request.Builder()
      .url(base.newBuilder().encodedPath("/v1/identity/courier/$path").build())
      .header("Accept", "application/json")
      .header("Cache-Control", "no-store")
      .header("User-Agent", "PixelCourier/Android")
    if (access != null) builder.header("Authorization", "Bearer $access")
    if (json != null) {
      val bytes = json.toString().toByteArray()
      // The body length is known up front, and the body is one-shot; retries are off, so it is
      // never replayed.
      builder.post(object : RequestBody() {
        override fun contentType() = "application/json; charset=utf-8".toMediaType()
        override fun contentLength(): Long = bytes.size.toLong()
        override fun writeTo(sink: BufferedSink) {
          sink.write(bytes)
        }
        override fun isOneShot(): Boolean = true
      })
    }
    try {
      client.newCall(builder.build()).execute().use { response ->
        val source = response.body!!.source()
        // Bodies larger than 64 KiB are rejected.
        source.request(65_537)
        // request(65_537) buffers at most one byte past the limit. A body of exactly 65,536 bytes
        // passes, while 65,537 bytes fail.
        if (source.buffer.size > 65_536) {
          throw AuthException(AuthProblem.Unavailable)
        }
        val value = source.readUtf8()
        if (!response.isSuccessful) {
          // A non-JSON error body yields an empty code, so only the rules that test the status
          // alone can match.
          val code = runCatching { JSONObject(value).optString("error") }
            .getOrDefault("")
          throw AuthException(
            when {
              response.code == 429 -> AuthProblem.RateLimited
              // For example, a 401 with refresh_replayed maps to Expired, while a 401 with an
              // unknown code falls through to Unavailable.
              response.code == 401 && code == "invalid_credentials" ->
                AuthProblem.InvalidCredentials
              response.code == 401 && code in setOf(
                "session_invalid",
                "session_expired",
                "refresh_replayed",
              ) -> AuthProblem.Expired
              response.code == 403 && code == "account_disabled" ->
                AuthProblem.Disabled
              response.code == 422 -> AuthProblem.InvalidRequest
              else -> AuthProblem.Unavailable
            },
          )
        }
        // Any other 2xx, such as 201, is treated as Unavailable.
        if (response.code != if (empty) 204 else 200) {
          throw AuthException(AuthProblem.Unavailable)
        }
        return@withContext value
      }
    } catch (error: IOException) {
      throw AuthException(AuthProblem.Network)
    }
  }
}
