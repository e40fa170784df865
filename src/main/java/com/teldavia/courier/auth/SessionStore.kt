package com.teldavia.courier.auth

/**
 * Blocking storage of the one signed-in session; null means signed out. Failures throw
 * AuthException(AuthProblem.Storage).
 */
interface SessionStore {
    fun read(): StoredSession?

    fun write(session: StoredSession?)
}
