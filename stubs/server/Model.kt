// Stand-in for the courier backend, which can't be had here: its in-memory state (accounts,
// sessions, bags, shifts, ledger, deposits, location sessions, GPS pilot, chat, stored objects) and
// the seed every fresh server instance starts from.
package stub.server

import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Base64
import java.util.UUID
import java.util.TreeMap
import org.json.JSONObject

internal fun newId() = UUID.randomUUID().toString()

private val random = SecureRandom()

/** A prefix plus 43 URL-safe characters (32 random bytes). */
internal fun token(prefix: String): String =
    prefix + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

/** "yyyy/MM" of [at] in UTC, the date folders of stored photo paths. */
internal fun folder(at: Instant): String = DateTimeFormatter.ofPattern("yyyy/MM").withZone(ZoneOffset.UTC).format(at)

internal class State(now: Instant) {
    val accounts = ArrayList<Account>()
    val hubs = ArrayList<Hub>()
    val sessions = ArrayList<Session>()
    val byAccess = HashMap<String, Session>()
    /** Current and retired refresh tokens, so a replayed one is recognised. */
    val byRefresh = HashMap<String, Session>()
    /** Stored objects by path, and the signed PUT each pending upload path allows. */
    val objects = HashMap<String, ByteArray>()
    val slots = HashMap<String, Slot>()
    val chatPhotos = HashMap<String, ChatPhoto>()

    init {
        seed(now)
    }
}

internal class Account(val email: String, var password: String, val name: String, var mustChangePassword: Boolean) {
    val id = newId()
    var disabled = false
    var failedLogins = 0
    var lockedUntil: Instant? = null
    var custody: Custody? = null
    val ledger = ArrayList<LedgerRow>()
    val deposits = ArrayList<Deposit>()
    val conditions = ArrayList<Condition>()
    val shifts = ArrayList<Shift>()
    val startRequests = HashMap<String, Shift>()
    val uploads = HashMap<String, Upload>()
    val tracking = LinkedHashMap<String, Tracking>()
    val push = LinkedHashMap<String, String>()
    var gps: Gps? = null
    val chat = ChatThread()
}

internal class Session(val id: String, val account: Account, val userAgent: String?, val expiresAt: Instant, var lastSeen: Instant) {
    var access = ""
    var accessExpires: Instant = expiresAt
    var refresh = ""
    var refreshExpires: Instant = expiresAt
    var revoked = false
}

internal class Slot(val signature: String, val size: Long)

internal class Hub(
    val id: String, val name: String, val address: String, val phone: String,
    val lat: Double, val lng: Double, val active: Boolean, val hours: Map<String, String>,
)

internal class Bag(val id: String, val serial: String, var online: Boolean, var battery: Int?, var lastSeen: Instant?)

internal class Custody(val id: String, val bag: Bag, val returnHub: Hub?, val dueAt: Instant?)

internal class LedgerRow(val id: String, val type: String, val pence: Long, val occurredAt: Instant, val voidedAt: Instant?, val shiftId: String?)

internal class Deposit(val id: String) {
    var status = "open"
    var paidAt: Instant? = null
}

internal class Condition(
    val id: String, val custodyId: String, val bagSerial: String, val stage: String, val outcome: String,
    val photos: List<String>, val baselineMissing: Boolean, val recordedAt: Instant,
)

/** A photo signed for a start inspection; [path] is its storage path. */
internal class Upload(val path: String, val custodyId: String) {
    var confirmed = false
    var usedBy: String? = null
}

internal class Inspection(val id: String?, val photos: List<String>, var status: String)

internal class Shift(val id: String, val custodyId: String?, val startedAt: Instant, val start: Inspection) {
    var endedAt: Instant? = null
    var closure: String? = null
    var end: Inspection? = null
    /** Closing uploads signed for this shift: upload id to incoming storage path. */
    val closingUploads = HashMap<String, String>()
}

internal class Tracking(val id: String, val consent: String, val startedAt: Instant, val expiresAt: Instant) {
    var stoppedAt: Instant? = null
    /** Received points by sequence; a resent sequence keeps the first copy. */
    val points = TreeMap<Int, JSONObject>()
}

internal class Gps(val agreementVersion: String, val endsAt: Instant, val conductVersion: String) {
    var enrolled = true
    var recording = true
    var acceptedVersion: String? = null
    var acceptedAt: Instant? = null
    var surveyRevision = 0
    var answers = JSONObject()
}

internal class ChatThread {
    val messages = ArrayList<ChatMessage>()
    var read = 0L
}

internal class ChatMessage(
    val id: String, val sequence: Long, val authorKind: String, val authorName: String, val body: String,
    val requestId: String, val createdAt: Instant, val photos: List<ChatPhoto>,
)

internal class ChatPhoto(val id: String, val owner: Account, val bytes: ByteArray, val width: Int, val height: Int) {
    var message: String? = null
}

internal const val STAFF_NAME = "Pixel Courier support"

/** A 16x12 plain blue baseline JPEG, used for the seeded photos in storage. */
internal val SEED_JPEG: ByteArray = Base64.getDecoder().decode(
    "/9j/4AAQSkZJRgABAgAAAQABAAD/2wBDAAgGBgcGBQgHBwcJCQgKDBQNDAsLDBkSEw8UHRofHh0aHBwgJC4nICIsIxwcKDcpLDAxNDQ0Hyc5PTgyPC4zNDL/2wBDAQkJCQwLDBgNDRgyIRwhMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjIyMjL/wAARCAAMABADASIAAhEBAxEB/8QAHwAAAQUBAQEBAQEAAAAAAAAAAAECAwQFBgcICQoL/8QAtRAAAgEDAwIEAwUFBAQAAAF9AQIDAAQRBRIhMUEGE1FhByJxFDKBkaEII0KxwRVS0fAkM2JyggkKFhcYGRolJicoKSo0NTY3ODk6Q0RFRkdISUpTVFVWV1hZWmNkZWZnaGlqc3R1dnd4eXqDhIWGh4iJipKTlJWWl5iZmqKjpKWmp6ipqrKztLW2t7i5usLDxMXGx8jJytLT1NXW19jZ2uHi4+Tl5ufo6erx8vP09fb3+Pn6/8QAHwEAAwEBAQEBAQEBAQAAAAAAAAECAwQFBgcICQoL/8QAtREAAgECBAQDBAcFBAQAAQJ3AAECAxEEBSExBhJBUQdhcRMiMoEIFEKRobHBCSMzUvAVYnLRChYkNOEl8RcYGRomJygpKjU2Nzg5OkNERUZHSElKU1RVVldYWVpjZGVmZ2hpanN0dXZ3eHl6goOEhYaHiImKkpOUlZaXmJmaoqOkpaanqKmqsrO0tba3uLm6wsPExcbHyMnK0tPU1dbX2Nna4uPk5ebn6Onq8vP09fb3+Pn6/9oADAMBAAIRAxEAPwCjRRRX2R82f//Z",
)

private fun State.seed(now: Instant) {
    val days = { n: Long -> now.minus(Duration.ofDays(n)) }
    val week = mapOf("mon" to "08:00-20:00", "tue" to "08:00-20:00", "wed" to "08:00-20:00", "thu" to "08:00-20:00", "fri" to "08:00-20:00", "sat" to "09:00-17:00", "sun" to "closed")
    hubs += Hub(newId(), "Pixel Hub Central", "1 Example Yard, London EC1A 1AA", "+44 20 7946 0001", 51.5154, -0.0922, true, week)
    hubs += Hub(newId(), "Pixel Hub Riverside", "22 Sample Wharf, London SE1 9ZZ", "+44 20 7946 0002", 51.5055, -0.0754, true, week)
    hubs += Hub(newId(), "Pixel Hub North", "7 Placeholder Road, London N1 0XX", "+44 20 7946 0003", 51.5362, -0.1033, true, week - "sun")
    hubs += Hub(newId(), "Pixel Hub West (closed)", "3 Former Street, London W2 0YY", "+44 20 7946 0004", 51.5145, -0.1870, false, week)

    val courier = Account(StubServer.COURIER_EMAIL, StubServer.COURIER_PASSWORD, "Casey Courier", false)
    val bag = Bag(newId(), "PXB-204817", online = true, battery = 82, lastSeen = now)
    val custody = Custody(newId(), bag, hubs[0], now.plus(Duration.ofDays(28)))
    courier.custody = custody
    // Two earlier shifts from before closing photos were asked for.
    val legacy = listOf(days(3), days(2)).map { started ->
        Shift(newId(), custody.id, started, Inspection(null, emptyList(), "approved")).apply {
            endedAt = started.plus(Duration.ofMinutes(255))
            closure = "legacy"
        }
    }
    courier.shifts += legacy
    courier.ledger += LedgerRow(newId(), "accrual", 4250, legacy[0].endedAt!!, null, legacy[0].id)
    courier.ledger += LedgerRow(newId(), "accrual", 3875, legacy[1].endedAt!!, null, legacy[1].id)
    courier.ledger += LedgerRow(newId(), "bonus", 1000, days(2), null, null)
    courier.ledger += LedgerRow(newId(), "payout", 6000, days(1), null, null)
    courier.ledger += LedgerRow(newId(), "payout", 2500, days(1).minusSeconds(3600), days(1), null)
    courier.deposits += Deposit(newId())
    val photos = List(6) { "/pixel-bag-photos/custody/${custody.id}/issue/${folder(days(30))}/${newId()}.jpg" }
    photos.forEach { objects[it] = SEED_JPEG }
    courier.conditions += Condition(newId(), custody.id, bag.serial, "issue", "clear", photos, false, days(30))
    courier.chat.messages += ChatMessage(
        newId(), 1, "staff", STAFF_NAME,
        "Welcome to Pixel Courier! Message us here about your bag, shifts or payouts.", newId(), days(1), emptyList(),
    )

    val newcomer = Account(StubServer.NEW_COURIER_EMAIL, StubServer.NEW_COURIER_PASSWORD, "Noor Newcomer", true)

    val pilot = Account(StubServer.GPS_EMAIL, StubServer.GPS_PASSWORD, "Gale Pilot", false)
    pilot.gps = Gps("gps-trial-agreement-v1", now.plus(Duration.ofDays(90)), "gps-conduct-v1")
    pilot.ledger += LedgerRow(newId(), "accrual", 320, days(6), null, null)
    pilot.ledger += LedgerRow(newId(), "payout", 320, days(4), null, null)

    accounts += listOf(courier, newcomer, pilot)
}
