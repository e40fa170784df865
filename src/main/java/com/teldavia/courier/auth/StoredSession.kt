package com.teldavia.courier.auth

/**
 * What SessionStore keeps: the pair, whether a refresh was started and never confirmed, and the
 * time before which no refresh may be tried (0 for none).
 */
data class StoredSession(
    val pair: TokenPair,
    val refreshPending: Boolean = false,
    val retryAt: Long = 0,
)
