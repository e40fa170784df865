/*
 * Turns a JSON array of custody condition records into CustodyCondition values, and any record
 * that breaks a rule makes the whole parse throw. Each record must have a known stage and outcome
 * and exactly six distinct photo URLs. Every photo must pass safeConditionPhoto for that record's
 * custody id (as returned by uuid) and stage. Record ids must be unique across the array.
 */
package com.teldavia.courier.business

import com.teldavia.courier.data.CourierServer
import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

import org.json.JSONArray

data class CustodyCondition(
    val id: String,
    val custodyId: String,
    val bagSerial: String,
    val stage: String,
    val outcome: String,
    val photos: List<String>,
    val baselineMissing: Boolean,
    val recordedAt: Long
)

fun safeConditionPhoto(
    value: String,
    custodyId: String,
    stage: String,
    storageHost: String = "s3.storage.example"
): Boolean = runCatching {
    val uri = URI(value)
    /**
     * If uuid throws, runCatching turns the error into false. The path must be this prefix, an
     * optional sealed/ segment, four digits, two digits and a 36-character hex-and-dash name
     * ending in jpg, png or webp. matches needs the whole rawPath to fit, and rawPath keeps
     * percent-escapes, so encoded slashes do not count as separators.
     */
    val prefix = "/pixel-bag-photos/custody/${uuid(custodyId)}/$stage/"
    (value.toHttpUrlOrNull()?.let(CourierServer::serves) == true || uri.scheme == "https" && uri.host == storageHost && uri.port in setOf(-1, 443)) &&
        uri.userInfo == null && uri.query == null && uri.fragment == null &&
        stage in setOf("issue", "return") &&
        Regex("""${Regex.escape(prefix)}(?:sealed/)?[0-9]{4}/[0-9]{2}/[0-9a-f-]{36}\.(jpg|png|webp)""")
            .matches(uri.rawPath)
}.getOrDefault(false)

fun parseCustodyConditions(body: String): List<CustodyCondition> {
    val conditions = JSONArray(body).objects().map { item ->
        val custody = uuid(item.getString("custody_id"))
        val stage = item.getString("stage")
        require(stage in setOf("issue", "return"))
        val outcome = item.getString("outcome")
        require(outcome in setOf("clear", "review"))
        val photoArray = item.getJSONArray("photos")
        require(photoArray.length() == 6)
        val photos = (0 until photoArray.length()).map { photoArray.getString(it) }
        require(photos.distinct().size == 6)
        // The check uses the uuid result, not the raw custody_id text.
        photos.forEach { require(safeConditionPhoto(it, custody, stage)) }
        val id = uuid(item.getString("id"))
        // A missing or unreadable recorded_at makes checkNotNull throw IllegalStateException.
        CustodyCondition(
            id,
            custody,
            item.getString("bag_serial"),
            stage,
            outcome,
            photos,
            item.getBoolean("baseline_missing"),
            checkNotNull(item.timeOrNull("recorded_at"))
        )
    }
    // A repeated id anywhere in the array rejects the whole body.
    require(conditions.map { it.id }.distinct().size == conditions.size)
    return conditions
}
