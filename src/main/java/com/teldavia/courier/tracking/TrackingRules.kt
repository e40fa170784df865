package com.teldavia.courier.tracking

/** Sequence numbers a draft may issue: a 12-hour paid shift at one fix per 10 s fits in 6000. */
fun pointLimit(consentVersion: String): Int = if (consentVersion == "gps-trial-v1") 6000 else 2000

/** A real, fresh fix (at most a minute old) on the globe, accurate to 100 m. */
fun acceptableFix(latitude: Double, longitude: Double, accuracy: Number, ageMillis: Long, mock: Boolean): Boolean =
    !mock && ageMillis in 0..60_000L && latitude in -90.0..90.0 && longitude in -180.0..180.0 && accuracy.toDouble() in 0.0..100.0

/** Samples are spaced by the request's minimum interval: 5 s on a paid shift, otherwise 30 s. */
fun acceptsSampleTime(elapsed: Long, lastElapsed: Long?, paidShift: Boolean): Boolean =
    lastElapsed == null || elapsed - lastElapsed >= if (paidShift) 5_000L else 30_000L
