/*
 * Turns JSON response bodies into shift objects and throws on any unexpected value instead of
 * guessing. parseCompletedShifts builds CompletedShift values and then sorts them.
 * parseShiftVerification checks the shift id and closure reason, then builds both photo phases
 * through parseShiftVerificationPhase, which checks every photo URL with safeShiftPhoto. Both
 * parsers map closing_requirement through the shared closingRequirement helper.
 */
package com.teldavia.courier.business

import com.teldavia.courier.data.CourierServer
import java.net.URI
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import org.json.JSONArray
import org.json.JSONObject

/**
 * A null from textOrNull and "not_required" both give NotRequired. Any other unlisted text throws
 * IllegalStateException.
 */
private fun closingRequirement(json: JSONObject) =
    when (json.textOrNull("closing_requirement")) {
        "pending" -> ClosingRequirement.Pending
        "submitted" -> ClosingRequirement.Submitted
        "waived" -> ClosingRequirement.Waived
        null, "not_required" -> ClosingRequirement.NotRequired
        else -> error("Unknown closing requirement")
    }

/** Parses completed shifts, newest end time first; shift ids must be unique. */
fun parseCompletedShifts(body: String): List<CompletedShift> {
    val result = JSONArray(body).objects().map {
        CompletedShift(
            id = uuid(it.getString("id")),
            startedAt = checkNotNull(it.timeOrNull("started_at")),
            endedAt = checkNotNull(it.timeOrNull("ended_at")),
            activeMinutes = if (it.isNull("active_minutes")) null
            else it.getInt("active_minutes").also { minutes -> require(minutes >= 0) },
            closingRequirement = closingRequirement(it),
        )
    }
    // Duplicates are checked only after every entry has parsed, so two entries with the same id
    // fail the whole list.
    require(result.map(CompletedShift::id).distinct().size == result.size)
    // For example, entries ending at 100 and 200 come back as [200, 100].
    return result.sortedByDescending(CompletedShift::endedAt)
}

/** Parses the verification state of a shift, requiring it to belong to the expected shift. */
fun parseShiftVerification(
    body: String,
    expectedShiftId: String,
): ShiftVerification {
    val json = JSONObject(body)
    // The returned shiftId comes from expectedShiftId, so this check ties the stored id to the
    // body.
    require(uuid(json.getString("shift_id")) == uuid(expectedShiftId))
    val reason = json.textOrNull("closure_reason")
    require(reason == null || reason in setOf("manual", "automatic", "legacy"))
    return ShiftVerification(
        shiftId = uuid(expectedShiftId),
        endedAt = json.timeOrNull("ended_at"),
        closureReason = reason,
        start = parseShiftVerificationPhase(json, expectedShiftId, "start"),
        end = parseShiftVerificationPhase(json, expectedShiftId, "end"),
        closingRequirement = closingRequirement(json),
    )
}

private fun parseShiftVerificationPhase(
    json: JSONObject, shiftId: String, name: String,
): ShiftPhotoVerification {
    // Both the "start" and "end" objects must be present, because getJSONObject throws when the
    // key is missing.
    val phase = json.getJSONObject(name)
    val status = when (phase.getString("status")) {
        "missing" -> InspectionStatus.Missing
        "pending" -> InspectionStatus.Pending
        "approved" -> InspectionStatus.Approved
        "rejected" -> InspectionStatus.Rejected
        else -> error("Unknown verification status")
    }
    val array = phase.getJSONArray("photos")
    val photos = (0 until array.length()).map(array::getString)
    // Start allows up to 10 photos and end up to 4, so five end photos reject the response.
    require(photos.size <= if (name == "start") 10 else 4)
    require(photos.distinct().size == photos.size)
    // One failing URL rejects the whole verification.
    require(photos.all { safeShiftPhoto(it, shiftId, name) })
    return ShiftPhotoVerification(
        status = status,
        inspectionId = phase.textOrNull("inspection_id")?.let(::uuid),
        photos = photos,
    )
}

/** Accepts only HTTPS photo URLs on the expected host whose path matches the given phase. */
fun safeShiftPhoto(
    value: String,
    shiftId: String,
    phase: String,
    expectedHost: String = "bucket.photos.example",
): Boolean {
    // Any exception, from URI parsing or from uuid(shiftId), becomes false.
    return runCatching {
        // A start path may carry any 36-character id in its optional sealed segment, while an end
        // path must embed this shift's id.
        val expectedPath = when (phase) {
            "start" -> Regex(
                "/pixel-bag-photos/" +
                    "(?:shifts/start/[0-9a-f-]{36}/sealed/)?" +
                    "[0-9]{4}/[0-9]{2}/[0-9a-f-]{36}" +
                    "\\.(?:jpg|png|webp)"
            )
            "end" -> Regex(
                "/pixel-bag-photos/shifts/${uuid(shiftId)}/sealed/" +
                    "[0-9]{4}/[0-9]{2}/[0-9a-f-]{36}" +
                    "\\.(?:jpg|png|webp)"
            )
            else -> return false
        }
        // A URL needs either a server that CourierServer accepts, or HTTPS on expectedHost with
        // the default port or 443. In both cases it must have no user info, query or fragment, and
        // its whole raw path must match.
        val uri = URI(value)
        (value.toHttpUrlOrNull()?.let(CourierServer::serves) == true || uri.scheme == "https" &&
            uri.host == expectedHost &&
            uri.port in setOf(-1, 443)) &&
            uri.rawUserInfo == null &&
            uri.rawQuery == null &&
            uri.rawFragment == null &&
            expectedPath.matches(uri.rawPath)
    }.getOrDefault(false)
}
