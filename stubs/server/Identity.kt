// Stand-in for the courier backend, which can't be had here: identity under /v1/identity/courier
// (login, token refresh with rotation, profile, sessions, logout, password change) and the bearer
// check every other endpoint uses.
package stub.server

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

private const val IDENTITY = "/v1/identity/courier"
private val ACCESS_TTL = Duration.ofMinutes(15)
private val REFRESH_TTL = Duration.ofDays(14)
private val SESSION_TTL = Duration.ofDays(30)
private const val LOGIN_ATTEMPTS = 5
private val LOGIN_LOCK = Duration.ofMinutes(1)

internal fun StubServer.identityRoutes() {
    route("POST", "$IDENTITY/login") { request ->
        val body = request.json()
        val email = body.str("email")?.trim()?.lowercase().orEmpty()
        val password = body.str("password").orEmpty()
        if (email.isEmpty() || password.isEmpty()) fail(422, "invalid_request")
        val account = state.accounts.firstOrNull { it.email == email }
        val now = now()
        if (account?.lockedUntil?.isAfter(now) == true) fail(429, "rate_limited")
        if (account == null || account.password != password) {
            account?.let {
                it.failedLogins++
                if (it.failedLogins >= LOGIN_ATTEMPTS) {
                    it.failedLogins = 0
                    it.lockedUntil = now.plus(LOGIN_LOCK)
                }
            }
            fail(401, "invalid_credentials")
        }
        if (account.disabled) fail(403, "account_disabled")
        account.failedLogins = 0
        val session = Session(newId(), account, request.header("User-Agent"), now.plus(SESSION_TTL), now)
        state.sessions += session
        rotate(session)
        json(200, tokenPair(session))
    }

    route("POST", "$IDENTITY/refresh") { request ->
        val token = request.json().reqStr("refresh_token")
        val session = state.byRefresh[token] ?: fail(401, "session_invalid")
        if (session.revoked) fail(401, "session_invalid")
        if (token != session.refresh) {
            // A rotated-out token coming back means it leaked: the whole session ends.
            revoke(session)
            fail(401, "refresh_replayed")
        }
        if (!now().isBefore(session.refreshExpires)) fail(401, "session_expired")
        if (session.account.disabled) fail(403, "account_disabled")
        rotate(session)
        session.lastSeen = now()
        json(200, tokenPair(session))
    }

    route("GET", "$IDENTITY/me") { request -> json(200, profile(authenticate(request).account)) }

    route("GET", "$IDENTITY/sessions") { request ->
        val current = authenticate(request)
        val now = now()
        val live = state.sessions
            .filter { it.account === current.account && !it.revoked && now.isBefore(it.refreshExpires) }
            .sortedByDescending { it.lastSeen }
        json(200, JSONArray(live.map {
            JSONObject().put("id", it.id).put("user_agent", it.userAgent ?: JSONObject.NULL)
                .put("last_seen_at", iso(it.lastSeen)).put("is_current", it === current)
        }))
    }

    route("POST", "$IDENTITY/logout") { request ->
        // Idempotent: an unknown or already ended session is simply gone.
        state.byRefresh[request.json().reqStr("refresh_token")]?.let(::revoke)
        noContent()
    }

    route("POST", "$IDENTITY/change-password") { request ->
        val session = authenticate(request)
        val body = request.json()
        val current = body.reqStr("current_password")
        val replacement = body.reqStr("new_password")
        val account = session.account
        if (current != account.password) fail(401, "invalid_credentials")
        if (replacement.length < 8 || replacement.length > 256 || replacement == current) fail(422, "weak_password")
        account.password = replacement
        account.mustChangePassword = false
        // Every other session of the account ends; this one stays signed in.
        state.sessions.filter { it.account === account && it !== session }.forEach(::revoke)
        noContent()
    }
}

/** The session behind the request's bearer token, or the 401/403 the clients map. */
internal fun StubServer.authenticate(request: Req): Session {
    val header = request.header("Authorization") ?: fail(401, "session_invalid")
    if (!header.startsWith("Bearer ")) fail(401, "session_invalid")
    val session = state.byAccess[header.removePrefix("Bearer ")] ?: fail(401, "session_invalid")
    if (session.revoked) fail(401, "session_invalid")
    val now = now()
    if (!now.isBefore(session.accessExpires)) fail(401, "session_expired")
    if (session.account.disabled) fail(403, "account_disabled")
    session.lastSeen = now
    return session
}

/** The signed-in courier for operations and chat, refused while a password change is due. */
internal fun StubServer.courier(request: Req): Account {
    val account = authenticate(request).account
    if (account.mustChangePassword) fail(403, "password_change_required")
    return account
}

private fun StubServer.rotate(session: Session) {
    state.byAccess.remove(session.access)
    session.access = token("pca_")
    session.refresh = token("pcr_")
    state.byAccess[session.access] = session
    state.byRefresh[session.refresh] = session
    val now = now()
    session.refreshExpires = minOf(now.plus(REFRESH_TTL), session.expiresAt)
    session.accessExpires = minOf(now.plus(ACCESS_TTL), session.refreshExpires)
}

private fun StubServer.revoke(session: Session) {
    session.revoked = true
    state.byAccess.remove(session.access)
}

private fun tokenPair(session: Session) = JSONObject()
    .put("token_type", "Bearer")
    .put("access_token", session.access)
    .put("refresh_token", session.refresh)
    .put("access_expires_at", iso(session.accessExpires))
    .put("refresh_expires_at", iso(session.refreshExpires))
    .put("session_expires_at", iso(session.expiresAt))
    .put("principal", profile(session.account))

private fun profile(account: Account) = JSONObject()
    .put("id", account.id)
    .put("email", account.email)
    .put("type", "courier")
    .put("current_org_id", JSONObject.NULL)
    .put("roles", JSONArray().put("courier"))
    .put("must_change_password", account.mustChangePassword)
