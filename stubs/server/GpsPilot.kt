// Stand-in for the courier backend, which can't be had here: the GPS pilot under
// /v1/operations/gps-pilot/me (profile with paid GPS shifts from gps-trial location sessions,
// conduct rules, the agreement PDF, the signup survey with revisions, withdrawal).
package stub.server

import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject

private const val GPS = "$OPS/gps-pilot/me"
private const val HOURLY_PENCE = 40
private const val DAILY_MINUTES = 480

private val CONDUCT_TEXT = """
    Pixel Courier GPS trial: rules of conduct.
    1. Record only while you are working a shift, and end the shift when you stop.
    2. Keep the phone with you; do not leave it recording in a parked vehicle or at home.
    3. Follow the road rules; never handle the phone while riding.
    4. Paid GPS time is capped per day and per week, and stationary time beyond the limit is not paid.
    5. You may withdraw at any time from the app's settings.
""".trimIndent()

/** One survey field; a follow-up names its parent and the answers that show it. */
private class Field(
    val key: String, val choices: List<String> = emptyList(), val multiple: Boolean = false,
    val limit: Int = choices.size, val parent: String? = null, val showFor: Set<String> = emptySet(),
)

private val SURVEY = listOf(
    Field("motivation"), Field("minimum_extra_pay"),
    Field("pay_preference", listOf("hourly", "per_delivery", "weekly", "other", "no_preference")),
    Field("other_earnings", listOf("yes", "no")),
    Field("other_earnings_how", parent = "other_earnings", showFor = setOf("yes")),
    Field("bag_concerns", listOf("heavy", "size", "safety", "charging", "platforms", "phone", "deposit", "pay", "other"), true),
    Field("bag_concerns_other", parent = "bag_concerns", showFor = setOf("other")),
    Field("deposit_willingness", listOf("yes", "no", "maybe")),
    Field("deposit_barriers", listOf("upfront", "refund", "damage", "terms", "oppose", "other"), true, parent = "deposit_willingness", showFor = setOf("no", "maybe")),
    Field("charging_problem", listOf("no", "maybe", "yes")),
    Field("bag_interest", listOf("very", "quite", "unsure", "not_very", "not_interested")),
    Field("working_time_factors", listOf("demand", "pay", "plans", "weather", "target", "tired", "fixed", "other"), true),
    Field("weekly_variation", listOf("same", "sometimes", "very")),
    Field("weekly_variation_why", parent = "weekly_variation", showFor = setOf("sometimes", "very")),
    Field("area_choice", listOf("demand", "pay", "home", "familiar", "bonuses", "fixed", "other"), true, limit = 3),
    Field("area_choice_other", parent = "area_choice", showFor = setOf("other")),
    Field("area_move", listOf("demand", "pay", "app", "destination", "crowding", "routine", "stay", "other"), true),
    Field("area_move_other", parent = "area_move", showFor = setOf("other")),
).associateBy { it.key }

/** Answers needed before the first paid GPS shift. */
private val FIRST_SHIFT = setOf(
    "pay_preference", "other_earnings", "deposit_willingness", "charging_problem", "bag_interest",
    "working_time_factors", "weekly_variation", "area_choice", "area_move",
)

internal fun StubServer.gpsRoutes() {
    route("GET", GPS) { request ->
        val account = courier(request)
        json(200, gpsProfile(account, request.int("history_limit", 0, 0..1200)))
    }

    route("GET", "$GPS/conduct") { request ->
        val gps = courier(request).gps ?: fail(404, "not_in_program")
        json(200, JSONObject().put("version", gps.conductVersion).put("text", CONDUCT_TEXT))
    }

    route("POST", "$GPS/conduct") { request ->
        val gps = courier(request).gps?.takeIf { it.enrolled } ?: fail(404, "not_enrolled")
        if (request.json().reqStr("version") != gps.conductVersion) fail(409, "conduct_version_changed")
        gps.acceptedVersion = gps.conductVersion
        gps.acceptedAt = now()
        noContent()
    }

    route("GET", "$GPS/agreement") { request ->
        val account = courier(request)
        val gps = account.gps ?: fail(404, "not_in_program")
        Reply(200, agreementPdf(account, gps), "application/pdf")
    }

    route("GET", "$GPS/signup-survey") { request ->
        json(200, survey(courier(request).gps ?: fail(404, "not_in_program")))
    }

    route("PUT", "$GPS/signup-survey") { request ->
        val gps = courier(request).gps ?: fail(404, "not_in_program")
        val body = request.json()
        if (body.opt("version") != 1) fail(422, "invalid_version")
        val revision = body.reqLong("revision")
        val answers = body.optJSONObject("answers") ?: fail(422, "invalid_answers")
        validate(answers)
        if (revision != gps.surveyRevision.toLong()) fail(409, "stale_revision")
        gps.answers = JSONObject(answers.toString())
        gps.surveyRevision++
        json(200, survey(gps))
    }

    route("POST", "$GPS/withdraw") { request ->
        val account = courier(request)
        val gps = account.gps ?: fail(404, "not_in_program")
        gps.enrolled = false
        gps.recording = false
        val now = now()
        account.tracking.values.filter { it.consent == "gps-trial-v1" && active(it) }.forEach { it.stoppedAt = now }
        noContent()
    }
}

/** Test hook: an ended gps-trial location session from [startedAt], paid for [minutes]; returns its id. */
fun StubServer.addGpsShift(accountEmail: String, startedAt: java.time.Instant, minutes: Long): String = synchronized(lock) {
    val session = Tracking(newId(), "gps-trial-v1", startedAt, startedAt.plus(Duration.ofHours(12)))
    session.stoppedAt = startedAt.plus(Duration.ofMinutes(minutes))
    session.points[0] = JSONObject().put("recorded_at", iso(startedAt))
    session.points[1] = JSONObject().put("recorded_at", iso(session.stoppedAt!!))
    account(accountEmail).tracking[session.id] = session
    session.id
}

/** Test hook: [count] older payouts of £1 each, so the payout history runs past one page. */
fun StubServer.addPayouts(accountEmail: String, count: Int) = synchronized(lock) {
    val account = account(accountEmail)
    repeat(count) { account.ledger += LedgerRow(newId(), "payout", 100, now().minus(Duration.ofDays(10L + it)), null, null) }
}

/** Whether a paid GPS location session may start: enrolled, recording, rules accepted, survey done. */
internal fun gpsReady(account: Account): Boolean {
    val gps = account.gps ?: return false
    return gps.enrolled && gps.recording && gps.acceptedVersion == gps.conductVersion && !surveyRequired(gps)
}

private fun surveyRequired(gps: Gps) = FIRST_SHIFT.any { !gps.answers.has(it) }

private fun survey(gps: Gps) = JSONObject().put("version", 1).put("revision", gps.surveyRevision).put("answers", JSONObject(gps.answers.toString()))

private fun validate(answers: JSONObject) {
    val keys = answers.keys().asSequence().toList()
    for (key in keys) {
        val field = SURVEY[key] ?: fail(422, "unknown_answer")
        val selected: List<String> = if (field.multiple) {
            val array = answers.opt(key) as? JSONArray ?: fail(422, "invalid_answer")
            List(array.length()) { array.opt(it) as? String ?: fail(422, "invalid_answer") }.also {
                if (it.isEmpty() || it.size > field.limit || it.toSet().size != it.size || !field.choices.containsAll(it)) fail(422, "invalid_answer")
            }
        } else {
            val value = answers.opt(key) as? String ?: fail(422, "invalid_answer")
            val ok = if (field.choices.isEmpty()) value.isNotBlank() && value.codePointCount(0, value.length) <= 500 else value in field.choices
            if (!ok) fail(422, "invalid_answer")
            listOf(value)
        }
        field.parent?.let { parent ->
            val shown = when (val value = answers.opt(parent)) {
                is String -> value in field.showFor
                is JSONArray -> List(value.length()) { value.opt(it) }.any { it in field.showFor }
                else -> false
            }
            if (!shown || selected.isEmpty()) fail(422, "follow_up_not_shown")
        }
    }
}

private fun StubServer.gpsProfile(account: Account, historyLimit: Int): JSONObject {
    val gps = account.gps ?: return JSONObject().put("enrolled", false).put("program", JSONObject.NULL)
        .put("conduct_version", JSONObject.NULL).put("conduct_accepted_at", JSONObject.NULL)
    val accepted = gps.acceptedAt?.takeIf { gps.acceptedVersion == gps.conductVersion }
    val profile = JSONObject().put("program", "gps_trial").put("enrolled", gps.enrolled)
        .put("conduct_version", if (gps.enrolled) gps.conductVersion else gps.acceptedVersion ?: JSONObject.NULL)
        .put("conduct_accepted_at", isoOrNull(accepted))
    if (!gps.enrolled) return profile
    val shifts = gpsShifts(account)
    profile.put("recording_enabled", gps.recording).put("agreement_version", gps.agreementVersion).put("ends_at", iso(gps.endsAt))
        .put("policy", JSONObject().put("terms_approved", true).put("hourly_pence", HOURLY_PENCE).put("daily_minutes", DAILY_MINUTES)
            .put("weekly_minutes", 2400).put("stationary_minutes", 45))
        .put("statement", JSONObject().put("currency", "GBP").put("paid_minutes", shifts.sumOf { it.getInt("paid_minutes") })
            .put("earned_pence", shifts.sumOf { it.getInt("earned_pence").toLong() }))
        .put("signup_survey_version", 1).put("signup_survey_required", surveyRequired(gps))
    shifts.firstOrNull()?.let { profile.put("latest_shift", it) }
    if (historyLimit > 0) {
        profile.put("shift_history", JSONObject().put("shifts", JSONArray(shifts.take(historyLimit))).put("has_more", shifts.size > historyLimit))
    }
    return profile
}

/** Paid GPS shifts, newest first: a gps-trial session pays for the time its received points span. */
private fun StubServer.gpsShifts(account: Account) = account.tracking.values.filter { it.consent == "gps-trial-v1" }.reversed().map { session ->
    val times = session.points.values.map { java.time.Instant.parse(it.getString("recorded_at")) }
    val minutes = if (times.isEmpty()) 0 else minOf(Duration.between(times.min(), times.max()).toMinutes().toInt(), DAILY_MINUTES)
    JSONObject().put("id", session.id).put("started_at", iso(session.startedAt))
        .put("ended_at", if (active(session)) JSONObject.NULL else iso(session.stoppedAt ?: session.expiresAt))
        .put("paid_minutes", minutes).put("earned_pence", minutes * HOURLY_PENCE / 60)
}

/** A one-page PDF naming the agreement, its version and the courier. */
private fun agreementPdf(account: Account, gps: Gps): ByteArray {
    fun text(value: String) = value.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")
    val lines = listOf("Pixel Courier GPS trial agreement", "Version: ${gps.agreementVersion}", "Courier: ${account.name} (${account.email})", "Trial ends: ${iso(gps.endsAt)}")
    val content = lines.mapIndexed { index, line -> "BT /F1 ${if (index == 0) 18 else 12} Tf 72 ${740 - index * 28} Td (${text(line)}) Tj ET" }.joinToString("\n")
    val objects = listOf(
        "<< /Type /Catalog /Pages 2 0 R >>",
        "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
        "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
        "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        "<< /Length ${content.toByteArray(Charsets.ISO_8859_1).size} >>\nstream\n$content\nendstream",
    )
    val out = StringBuilder("%PDF-1.4\n")
    val offsets = objects.mapIndexed { index, body ->
        out.length.also { out.append("${index + 1} 0 obj\n$body\nendobj\n") }
    }
    val xref = out.length
    out.append("xref\n0 ${objects.size + 1}\n0000000000 65535 f \n")
    offsets.forEach { out.append("%010d 00000 n \n".format(it)) }
    out.append("trailer\n<< /Size ${objects.size + 1} /Root 1 0 R >>\nstartxref\n$xref\n%%EOF\n")
    return out.toString().toByteArray(Charsets.ISO_8859_1)
}
