/*
 * Turns server auth JSON into CourierProfile and TokenPair and serializes stored sessions. Each
 * failed check throws: require raises IllegalArgumentException, and a missing or mistyped field
 * raises JSONException. encode writes the pair in the same shape as a server token response, so
 * decode runs stored data through the same pair and profile checks as network data. A null session
 * encodes to an object holding only the version, which decode turns back into null.
 */
package com.teldavia.courier.auth

import java.time.Instant
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

object AuthJson {
    /**
     * Accepts only a courier with no current organisation and exactly one role, "courier"; the
     * UUID round trip rejects a malformed id and stores it in canonical lowercase form.
     */
    fun profile(value: JSONObject) = value.run {
        require(getString("type") == "courier")
        require(isNull("current_org_id"))
        require(getJSONArray("roles").let { it.length() == 1 && it.getString(0) == "courier" })
        CourierProfile(
            UUID.fromString(getString("id")).toString(),
            getString("email").also { require(it.isNotBlank() && it.length <= 320) },
            getBoolean("must_change_password"),
        )
    }

    fun pair(value: JSONObject) = value.run {
        require(getString("token_type") == "Bearer")
        val access = getString("access_token")
        val refresh = getString("refresh_token")
        // Each token must be its prefix followed by exactly 43 characters from the URL-safe
        // alphabet.
        require(Regex("pca_[A-Za-z0-9_-]{43}").matches(access))
        require(Regex("pcr_[A-Za-z0-9_-]{43}").matches(refresh))
        // Expiries arrive as ISO-8601 instants and are kept as epoch milliseconds.
        val accessAt = Instant.parse(getString("access_expires_at")).toEpochMilli()
        val refreshAt = Instant.parse(getString("refresh_expires_at")).toEpochMilli()
        val sessionAt = Instant.parse(getString("session_expires_at")).toEpochMilli()
        // Expiries must nest: the access expiry comes no later than the refresh expiry, which
        // comes no later than the session expiry.
        require(accessAt <= refreshAt && refreshAt <= sessionAt)
        TokenPair(access, refresh, accessAt, refreshAt, sessionAt, profile(getJSONObject("principal")))
    }

    fun encode(session: StoredSession?): ByteArray = JSONObject()
        .put("version", 1)
        .apply {
            if (session != null) {
                // Fixed values such as token_type, type, current_org_id and roles are written so
                // that the stored data passes the checks in pair and profile on decode.
                put("pair", JSONObject()
                    .put("token_type", "Bearer")
                    .put("access_token", session.pair.accessToken)
                    .put("refresh_token", session.pair.refreshToken)
                    .put("access_expires_at", Instant.ofEpochMilli(session.pair.accessExpiresAt).toString())
                    .put("refresh_expires_at", Instant.ofEpochMilli(session.pair.refreshExpiresAt).toString())
                    .put("session_expires_at", Instant.ofEpochMilli(session.pair.sessionExpiresAt).toString())
                    .put("principal", JSONObject().put("id", session.pair.profile.id)
                        .put("email", session.pair.profile.email).put("type", "courier")
                        .put("current_org_id", JSONObject.NULL).put("roles", JSONArray().put("courier"))
                        .put("must_change_password", session.pair.profile.mustChangePassword)))
                // These fields are written only with a pair; decode reads them only after it finds
                // one.
                put("refresh_pending", session.refreshPending)
                put("retry_at", session.retryAt)
            }
        }
        .toString().toByteArray(Charsets.UTF_8)

    fun decode(bytes: ByteArray): StoredSession? = JSONObject(String(bytes, Charsets.UTF_8)).run {
        // Any version other than 1 is rejected instead of being parsed.
        require(getInt("version") == 1)
        if (!has("pair")) return null
        StoredSession(pair(getJSONObject("pair")), getBoolean("refresh_pending"), getLong("retry_at"))
    }
}
