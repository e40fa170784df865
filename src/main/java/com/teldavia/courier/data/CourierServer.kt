package com.teldavia.courier.data

import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl

/**
 * The one setting that points the app at a server on this machine: the JVM system property
 * `courier.server` (for example `http://127.0.0.1:8787/`), set by tests and the launcher. Unset, the
 * fixed https origins and storage hosts stay as they are.
 */
object CourierServer {
    val origin: String? get() = System.getProperty("courier.server")

    /** True when url lies on the configured server's origin (scheme, host and port). */
    fun serves(url: HttpUrl): Boolean = origin?.toHttpUrl()?.let {
        it.scheme == url.scheme && it.host == url.host && it.port == url.port
    } ?: false
}
