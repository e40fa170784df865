// Stand-in for the courier backend, which can't be had here: operations under /v1/operations
// (courier details, hubs, ledger, deposits, bag conditions, inspection uploads, shifts with their
// start and closing inspections, push subscriptions and location sessions).
package stub.server

import java.time.Duration
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

internal const val OPS = "/v1/operations"
private const val MAX_PHOTO_BYTES = 10L * 1024 * 1024
private val LEDGER_TYPES = setOf("accrual", "bonus", "payout", "adjustment_credit", "adjustment_debit")
private val CONSENTS = setOf("supply-pilot-v1", "gps-trial-v1")
private val TRACKING_TTL = Duration.ofHours(12)

internal fun StubServer.operationsRoutes() {
    route("GET", "$OPS/couriers/me/details") { request -> json(200, details(courier(request))) }

    route("GET", "$OPS/hubs") { request ->
        courier(request)
        json(200, JSONArray(state.hubs.map { hub ->
            val hours = JSONObject()
            hub.hours.forEach { (day, value) -> hours.put(day, value) }
            JSONObject().put("id", hub.id).put("name", hub.name).put("address", hub.address).put("phone", hub.phone)
                .put("geo_lat", hub.lat).put("geo_lng", hub.lng).put("status", if (hub.active) "active" else "inactive")
                .put("operating_hours", hours)
        }))
    }

    route("GET", "$OPS/couriers/me/earnings-transactions") { request ->
        val account = courier(request)
        val offset = request.int("offset", 0, 0..1_000_000)
        val limit = request.int("limit", 50, 1..100)
        val type = request.query["type"]
        if (type != null && type !in LEDGER_TYPES) fail(422, "invalid_type")
        val activeOnly = when (request.query["active_only"]) {
            null, "false" -> false
            "true" -> true
            else -> fail(422, "invalid_active_only")
        }
        val rows = ledger(account).filter { (type == null || it.type == type) && (!activeOnly || it.voidedAt == null) }
        json(
            200, JSONArray(rows.drop(offset).take(limit).map(::ledgerJson)),
            mapOf("X-Available-For-Payout-Pence" to available(account).toString()),
        )
    }

    route("GET", "$OPS/couriers/me/stripe-deposits") { request ->
        val account = courier(request)
        json(200, JSONObject().put("enabled", true).put("orders", JSONArray(account.deposits.map { order ->
            JSONObject().put("id", order.id).put("currency", "GBP").put("amount_minor", 10_000)
                .put("status", order.status)
                .put("checkout_url", if (order.status == "open") "$origin/checkout/${order.id}" else JSONObject.NULL)
                .put("refunds", JSONArray())
        })))
    }

    route("GET", "$OPS/custodies/me/inspections") { request ->
        val account = courier(request)
        json(200, JSONArray(account.conditions.sortedByDescending { it.recordedAt }.map {
            JSONObject().put("id", it.id).put("custody_id", it.custodyId).put("bag_serial", it.bagSerial)
                .put("stage", it.stage).put("outcome", it.outcome)
                .put("photos", JSONArray(it.photos.map { path -> "$origin$path" }))
                .put("baseline_missing", it.baselineMissing).put("recorded_at", iso(it.recordedAt))
        }))
    }

    // ---- Start inspection photos: sign, PUT to storage, confirm ----

    route("POST", "$OPS/uploads/sign") { request ->
        val account = courier(request)
        val body = request.json()
        val size = photoRequest(body)
        val custody = account.custody?.takeIf { it.id == body.reqUuid("custody_id") } ?: fail(409, "no_active_custody")
        val path = "/pixel-bag-photos/${folder(now())}/${newId()}.jpg"
        val signature = token("sig_")
        state.slots[path] = Slot(signature, size)
        account.uploads[path] = Upload(path, custody.id)
        json(201, JSONObject().put("upload_url", "$origin$path?signature=$signature").put("file_url", "$origin$path"))
    }

    route("POST", "$OPS/uploads/confirm") { request ->
        val account = courier(request)
        val path = pathOf(request.json().reqStr("file_url")) ?: fail(422, "invalid_file_url")
        val upload = account.uploads[path] ?: fail(422, "unknown_upload")
        if (path !in state.objects) fail(409, "upload_not_received")
        upload.confirmed = true
        state.slots.remove(path)
        noContent()
    }

    // ---- Shifts ----

    route("POST", "$OPS/shifts/start") { request ->
        val account = courier(request)
        val body = request.json()
        val requestId = body.reqUuid("request_id")
        val custodyId = body.reqUuid("custody_id")
        val photos = body.reqStrings("inspection_photos")
        // A repeated request id answers with the shift it started.
        account.startRequests[requestId]?.let { return@route json(201, startJson(it)) }
        val custody = account.custody?.takeIf { it.id == custodyId } ?: fail(409, "no_active_custody")
        if (account.shifts.any { it.endedAt == null }) fail(409, "shift_already_active")
        if (account.shifts.any { closingRequirement(it) == "pending" }) fail(409, "closing_photos_required")
        if (!custody.bag.online) fail(409, "bag_offline")
        val paths = photos.map { pathOf(it) ?: fail(422, "invalid_inspection_photos") }
        if (paths.size != 4 || paths.distinct().size != 4) fail(422, "invalid_inspection_photos")
        val uploads = paths.map { path ->
            account.uploads[path]?.takeIf { it.confirmed && it.custodyId == custody.id && it.usedBy == null }
                ?: fail(422, "invalid_inspection_photos")
        }
        val shift = Shift(newId(), custody.id, now(), Inspection(newId(), paths, "pending"))
        uploads.forEach { it.usedBy = shift.id }
        account.shifts += shift
        account.startRequests[requestId] = shift
        json(201, startJson(shift))
    }

    route("POST", "$OPS/shifts/{}/end-inspection/uploads/sign") { request ->
        val shift = ownShift(courier(request), request.uuidParam(0))
        val size = photoRequest(request.json())
        if (!closingOpen(shift)) fail(409, "closing_not_open")
        val uploadId = newId()
        val path = "/pixel-bag-photos/shifts/${shift.id}/incoming/${folder(now())}/$uploadId.jpg"
        val signature = token("sig_")
        state.slots[path] = Slot(signature, size)
        shift.closingUploads[uploadId] = path
        json(200, JSONObject().put("upload_id", uploadId).put("upload_url", "$origin$path?signature=$signature"))
    }

    route("POST", "$OPS/shifts/{}/end") { request ->
        val shift = ownShift(courier(request), request.uuidParam(0))
        val inspection = request.json().optJSONObject("inspection") ?: fail(422, "invalid_inspection")
        val (key, paths) = closingUploads(shift, inspection)
        if (shift.endedAt != null) {
            if (shift.end?.id == key) return@route json(200, shiftJson(shift))
            fail(409, "shift_not_active")
        }
        shift.endedAt = now()
        shift.closure = "manual"
        seal(shift, key, paths)
        json(200, shiftJson(shift))
    }

    route("POST", "$OPS/shifts/{}/end-inspection") { request ->
        val shift = ownShift(courier(request), request.uuidParam(0))
        val (key, paths) = closingUploads(shift, request.json())
        if (shift.end?.id == key) return@route json(200, verificationJson(shift))
        if (shift.endedAt == null) fail(409, "shift_active")
        if (!closingOpen(shift)) fail(409, "closing_not_open")
        seal(shift, key, paths)
        json(200, verificationJson(shift))
    }

    route("GET", "$OPS/shifts/me") { request ->
        val account = courier(request)
        val shifts = when (request.query["status"]) {
            null -> account.shifts
            "completed" -> account.shifts.filter { it.endedAt != null }
            "active" -> account.shifts.filter { it.endedAt == null }
            else -> fail(422, "invalid_status")
        }
        json(200, JSONArray(shifts.sortedByDescending { it.endedAt ?: it.startedAt }.map(::shiftJson)))
    }

    route("GET", "$OPS/shifts/me/{}/verification") { request ->
        json(200, verificationJson(ownShift(courier(request), request.uuidParam(0))))
    }

    // ---- Push subscriptions ----

    route("POST", "$OPS/push/native/subscriptions") { request ->
        val account = courier(request)
        val body = request.json()
        val installation = body.reqUuid("installation_id")
        val fid = body.reqStr("fid").takeIf { it.isNotBlank() && it.length <= 4096 } ?: fail(422, "invalid_fid")
        // An installation belongs to one account at a time: the latest one to register it.
        state.accounts.forEach { it.push.remove(installation) }
        account.push[installation] = fid
        json(201, JSONObject().put("installation_id", installation).put("fid", fid))
    }

    route("DELETE", "$OPS/push/native/subscriptions/{}") { request ->
        courier(request).push.remove(request.uuidParam(0))
        noContent()
    }

    // ---- Location sessions ----

    route("GET", "$OPS/location-sessions/me") { request ->
        val account = courier(request)
        json(200, JSONArray(account.tracking.values.reversed().map { trackingJson(account, it) }))
    }

    route("POST", "$OPS/location-sessions/me") { request ->
        val account = courier(request)
        val body = request.json()
        val id = body.reqUuid("id")
        val consent = body.reqStr("consent_version").takeIf { it in CONSENTS } ?: fail(422, "invalid_consent_version")
        // Idempotent by id: the app confirms a session it could not hear back about with the same id.
        account.tracking[id]?.let {
            if (it.consent != consent) fail(409, "location_session_conflict")
            return@route json(200, trackingJson(account, it))
        }
        if (state.accounts.any { id in it.tracking }) fail(409, "location_session_conflict")
        if (account.tracking.values.any { active(it) }) fail(409, "location_session_active")
        if (consent == "gps-trial-v1" && !gpsReady(account)) fail(403, "gps_not_ready")
        val now = now()
        val session = Tracking(id, consent, now, now.plus(TRACKING_TTL))
        account.tracking[id] = session
        json(200, trackingJson(account, session))
    }

    route("POST", "$OPS/location-sessions/me/{}/points") { request ->
        val session = courier(request).tracking[request.uuidParam(0)] ?: fail(404, "not_found")
        val points = request.json().opt("points") as? JSONArray ?: fail(422, "invalid_points")
        if (points.length() !in 1..60) fail(422, "invalid_points")
        val end = session.stoppedAt ?: session.expiresAt
        val accepted = List(points.length()) { index ->
            val point = points.opt(index) as? JSONObject ?: fail(422, "invalid_points")
            val sequence = point.reqLong("sequence").takeIf { it in 1..1_000_000 } ?: fail(422, "invalid_sequence")
            val at = runCatching { Instant.parse(point.reqStr("recorded_at")) }.getOrNull() ?: fail(422, "invalid_recorded_at")
            if (at.isBefore(session.startedAt) || at.isAfter(end)) fail(422, "point_outside_session")
            if (point.reqNumber("latitude") !in -90.0..90.0 || point.reqNumber("longitude") !in -180.0..180.0 ||
                point.reqNumber("accuracy_m") < 0
            ) fail(422, "invalid_fix")
            sequence.toInt() to point
        }
        accepted.forEach { (sequence, point) -> session.points.putIfAbsent(sequence, point) }
        noContent()
    }

    route("POST", "$OPS/location-sessions/me/{}/stop") { request ->
        val account = courier(request)
        val session = account.tracking[request.uuidParam(0)] ?: fail(404, "not_found")
        val body = request.json()
        val requested = body.str("stopped_at")?.let { runCatching { Instant.parse(it) }.getOrNull() ?: fail(422, "invalid_stopped_at") }
        if (session.stoppedAt == null) {
            val at = requested ?: now()
            session.stoppedAt = maxOf(session.startedAt, minOf(at, session.expiresAt, now()))
        }
        json(200, trackingJson(account, session))
    }
}

/** Test hook: adds [count] accrual rows of £1.00 to the account's ledger, older than the seed. */
fun StubServer.addLedgerRows(accountEmail: String, count: Int) = synchronized(lock) {
    val account = account(accountEmail)
    repeat(count) { account.ledger += LedgerRow(newId(), "accrual", 100, now().minus(Duration.ofDays(40L + it)), null, null) }
}

// ---- Shapes and rules shared by the handlers ----

private fun StubServer.details(account: Account): JSONObject {
    val now = now()
    val active = account.shifts.firstOrNull { it.endedAt == null }
    val completed = account.shifts.filter { it.endedAt != null }.sortedByDescending { it.endedAt }
    val month = completed.filter { it.endedAt!!.isAfter(now.minus(Duration.ofDays(30))) }
    val custody = account.custody
    val state = JSONObject()
        .put("active_custody", custody?.let {
            JSONObject().put("id", it.id)
                .put("bag", JSONObject().put("id", it.bag.id).put("serial_number", it.bag.serial))
                .put("required_return_hub", it.returnHub?.let { hub -> JSONObject().put("id", hub.id).put("name", hub.name) } ?: JSONObject.NULL)
                .put("due_at", isoOrNull(it.dueAt))
        } ?: JSONObject.NULL)
        .put("bag_health", custody?.bag?.let {
            JSONObject().put("online", it.online).put("battery_pct", it.battery ?: JSONObject.NULL).put("last_seen_at", isoOrNull(it.lastSeen))
        } ?: JSONObject.NULL)
        .put("active_shift", active?.let { startJson(it) } ?: JSONObject.NULL)
    val deposit = account.deposits.count { it.status == "paid" } * 10_000L
    return JSONObject()
        .put("id", account.id).put("name", account.name).put("status", "active")
        .put("current_state", state)
        .put("earnings", JSONObject().put("available_for_payout", money(available(account))).put("currency", "GBP")
            .put("recent_transactions", JSONArray(ledger(account).take(10).map(::ledgerJson))))
        .put("deposit", JSONObject().put("balance", money(deposit)).put("currency", "GBP"))
        .put("kpi_30d", JSONObject().put("total_shifts", month.size).put("total_active_minutes", month.sumOf(::minutes)))
        .put("recent_shifts", JSONArray(completed.take(10).map { JSONObject().put("id", it.id).put("active_minutes", minutes(it)) }))
}

private fun ledger(account: Account) = account.ledger.sortedByDescending { it.occurredAt }

/** Pence available for payout: credits less payouts and debits, voided rows left out. */
private fun available(account: Account) = account.ledger.filter { it.voidedAt == null }
    .sumOf { if (it.type == "payout" || it.type == "adjustment_debit") -it.pence else it.pence }

private fun money(pence: Long): String = (if (pence < 0) "-" else "") + "${Math.abs(pence) / 100}.${"%02d".format(Math.abs(pence) % 100)}"

private fun ledgerJson(row: LedgerRow) = JSONObject()
    .put("id", row.id).put("type", row.type).put("amount", money(row.pence)).put("currency", "GBP")
    .put("occurred_at", iso(row.occurredAt)).put("voided_at", isoOrNull(row.voidedAt))
    .put("shift_id", row.shiftId ?: JSONObject.NULL)

/** Validates a photo upload request and returns its declared size. */
private fun photoRequest(body: JSONObject): Long {
    if (body.str("purpose") != "bag_inspection") fail(422, "invalid_purpose")
    if (body.str("content_type") != "image/jpeg") fail(422, "invalid_content_type")
    return body.reqLong("size_bytes").takeIf { it in 1..MAX_PHOTO_BYTES } ?: fail(422, "invalid_size_bytes")
}

private fun ownShift(account: Account, id: String) = account.shifts.firstOrNull { it.id == id } ?: fail(404, "not_found")

private fun minutes(shift: Shift) = Duration.between(shift.startedAt, shift.endedAt ?: shift.startedAt).toMinutes().toInt()

private fun closingRequirement(shift: Shift) = when {
    shift.closure == "legacy" -> "not_required"
    shift.end != null -> "submitted"
    else -> "pending"
}

/** Closing photos may be sent until an end inspection stands that was not rejected. */
private fun closingOpen(shift: Shift) = shift.closure != "legacy" && (shift.end == null || shift.end?.status == "rejected")

/** Reads {idempotency_key, upload_ids}: four distinct closing uploads of this shift, all stored. */
private fun StubServer.closingUploads(shift: Shift, body: JSONObject): Pair<String, List<String>> {
    val key = body.reqUuid("idempotency_key")
    val ids = body.reqStrings("upload_ids").map { uuidOrNull(it) ?: fail(422, "invalid_upload_ids") }
    if (ids.size != 4 || ids.distinct().size != 4) fail(422, "invalid_upload_ids")
    if (shift.end?.id == key) return key to emptyList()
    return key to ids.map { id -> shift.closingUploads[id]?.takeIf { it in state.objects } ?: fail(422, "closing_upload_missing") }
}

/** Seals the closing uploads into the shift's end inspection, which then awaits review. */
private fun StubServer.seal(shift: Shift, key: String, incoming: List<String>) {
    val sealed = incoming.map { path ->
        "/pixel-bag-photos/shifts/${shift.id}/sealed/${folder(now())}/${newId()}.jpg".also { state.objects[it] = state.objects.getValue(path) }
    }
    incoming.forEach { state.slots.remove(it) }
    shift.end = Inspection(key, sealed, "pending")
}

private fun startJson(shift: Shift) = JSONObject().put("id", shift.id).put("started_at", iso(shift.startedAt))

private fun shiftJson(shift: Shift) = JSONObject()
    .put("id", shift.id).put("started_at", iso(shift.startedAt)).put("ended_at", isoOrNull(shift.endedAt))
    .put("active_minutes", if (shift.endedAt == null) JSONObject.NULL else minutes(shift))
    .put("closing_requirement", closingRequirement(shift))

private fun StubServer.verificationJson(shift: Shift): JSONObject {
    fun phase(inspection: Inspection?) = JSONObject()
        .put("status", inspection?.status ?: "missing")
        .put("inspection_id", inspection?.id ?: JSONObject.NULL)
        .put("photos", JSONArray(inspection?.photos.orEmpty().map { "$origin$it" }))
    return JSONObject()
        .put("shift_id", shift.id).put("ended_at", isoOrNull(shift.endedAt))
        .put("closure_reason", shift.closure ?: JSONObject.NULL)
        .put("start", phase(shift.start)).put("end", phase(shift.end))
        .put("closing_requirement", closingRequirement(shift))
}

internal fun StubServer.active(session: Tracking) = session.stoppedAt == null && now().isBefore(session.expiresAt)

internal fun StubServer.trackingJson(account: Account, session: Tracking) = JSONObject()
    .put("id", session.id).put("courier_id", account.id).put("consent_version", session.consent)
    .put("started_at", iso(session.startedAt)).put("expires_at", iso(session.expiresAt))
    .put("stopped_at", isoOrNull(session.stoppedAt)).put("active", active(session))
    .put("point_count", session.points.size)
