/*
 * Keeps one account's courier data on disk: cached server responses (snapshot, hubs, ledger
 * history) and one inspection draft per custody, with the draft's photos held by
 * InspectionPhotoStore. Each draft is a JSON meta file that moves through a fixed order: photos
 * saved, queued, uploads recorded, start requested, shift completed, and then nextInspection
 * archives it and opens a fresh one. Every public method except closingStore locks on the
 * instance. All writes go through writeCourierCache, so readers see either the old or the new
 * file.
 */
package com.teldavia.courier.business

import com.teldavia.courier.data.InspectionPhotoStore
import com.teldavia.courier.model.PhotoAngle
import java.io.File
import java.io.FileOutputStream
import java.math.BigDecimal
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject

class CourierWorkStore(root: File, val accountId: String) {
    /**
     * Created up front so that later writes can assume the directory exists.
     */
    private val directory = File(root, uuid(accountId)).apply { mkdirs() }

    fun closingStore() = ClosingInspectionStore(File(directory, "closing"), accountId)

    @Synchronized
    fun cache(body: String, now: Long): CourierSnapshot {
        // The body is parsed into a snapshot before anything is written, so a malformed body
        // throws and leaves the old cache as it was.
        val snapshot = OperationsJson.snapshot(body, accountId, now)
        val value = JSONObject(body)
        val safe = JSONObject().apply {
            // Only these keys are stored; each of the six must be present or JSONObject.get
            // throws, while kpi_30d and recent_shifts are copied only when present.
            listOf("id", "name", "status", "current_state", "earnings", "deposit").forEach { put(it, value[it]) }
            listOf("kpi_30d", "recent_shifts").forEach { if (value.has(it)) put(it, value[it]) }
        }
        File(directory, "snapshot.json").writeCourierCache(JSONObject().put("at", now).put("data", safe))
        return snapshot
    }
    /**
     * Rebuilds the snapshot from the trimmed stored data, passing the saved "at" time in place of
     * the current time.
     */
    fun cached() = synchronized(this) { File(directory, "snapshot.json").takeIf(File::exists)?.readCourierCache()?.let { OperationsJson.snapshot(it.getJSONObject("data").toString(), accountId, it.getLong("at")) } }

    @Synchronized
    fun cacheHubs(body: String, at: Long): List<Hub> {
        val hubs = OperationsJson.hubs(body)
        File(directory, "hubs.json").writeCourierCache(JSONObject().put("at", at).put("data", JSONArray(body)))
        return hubs
    }
    @Synchronized
    fun cachedHubs(): Pair<List<Hub>, Long>? = File(directory, "hubs.json").takeIf(File::exists)
        ?.readCourierCache()?.let { OperationsJson.hubs(it.getJSONArray("data").toString()) to it.getLong("at") }

    @Synchronized
    fun cacheHistory(entries: List<LedgerEntry>, at: Long) {
        // Only the first 50 entries are kept; amounts are stored as plain strings so the
        // BigDecimal keeps its exact digits, and null currency or shift is written as
        // JSONObject.NULL.
        val values = entries.take(50).map {
            JSONObject().put("id", it.id).put("type", it.type).put("amount", it.money.amount.toPlainString())
                .put("currency", it.money.currency ?: JSONObject.NULL).put("shiftId", it.shiftId ?: JSONObject.NULL)
                .put("occurredAt", it.occurredAt).put("voided", it.voided)
        }
        File(directory, "history.json").writeCourierCache(JSONObject().put("at", at).put("data", JSONArray(values)))
    }
    @Synchronized
    fun cachedHistory(): Pair<List<LedgerEntry>, Long>? {
        val saved = File(directory, "history.json").takeIf(File::exists)?.readCourierCache() ?: return null
        val array = saved.getJSONArray("data")
        val entries = array.objects().map {
            LedgerEntry(uuid(it.getString("id")), it.getString("type"), Money(BigDecimal(it.getString("amount")), it.textOrNull("currency")),
                it.getLong("occurredAt"), it.getBoolean("voided"), it.textOrNull("shiftId"))
        }
        return entries to saved.getLong("at")
    }

    @Synchronized fun draft(bag: AssignedBag): WorkDraft {
        val meta = metaFile(bag.custodyId)
        // The meta file is created only when it is missing, so repeated calls keep the same draft
        // id.
        if (!meta.exists()) meta.writeCourierCache(JSONObject()
            .put("id", java.util.UUID.randomUUID().toString()).put("custody", uuid(bag.custodyId)).put("bag", uuid(bag.id))
            .put("uploaded", JSONObject()).put("queued", false))
        // Throws IllegalArgumentException if the stored draft belongs to a different bag than the
        // one passed in.
        return draft(bag.custodyId).also { require(it.bagId == bag.id) }
    }

    @Synchronized fun draft(custodyId: String): WorkDraft {
        val value = metaFile(custodyId).readCourierCache()
        require(value.getString("custody") == uuid(custodyId))
        val draftId = uuid(value.getString("id"))
        val photos = photos(draftId).read()
        val uploaded = value.getJSONObject("uploaded")
        // An upload URL counts only while its recorded file name matches the photo currently saved
        // for that angle; replacing a photo therefore drops its URL without editing the meta file.
        val urls = PhotoAngle.entries.mapNotNull { angle ->
            val item = uploaded.optJSONObject(angle.name)
            if (item != null && item.getString("file") == photos.photos[angle]?.file?.name) angle to item.getString("url") else null
        }.toMap()
        return WorkDraft(draftId, uuid(custodyId), uuid(value.getString("bag")), photos, urls,
            value.optBoolean("queued"), value.textOrNull("startRequest"), value.textOrNull("completedShift"))
    }

    @Synchronized fun save(custodyId: String, angle: PhotoAngle, jpeg: File): WorkDraft {
        val existing = draft(custodyId)
        // Photos can change only before queueing, a start request or completion; otherwise
        // IllegalStateException.
        check(existing.startRequest == null && existing.completedShift == null && !existing.queued)
        photos(existing.id).put(angle, jpeg, System.currentTimeMillis())
        return draft(custodyId)
    }

    @Synchronized fun queue(custodyId: String) = update(custodyId) {
        // Queueing needs exactly four saved photos.
        check(draft(custodyId).photos.photos.size == 4)
        it.put("queued", true)
    }

    fun uploaded(custodyId: String, angle: PhotoAngle, file: File, url: String) = synchronized(this) {
        update(custodyId) {
            // Rejects an upload result for a photo that has been replaced since the upload began.
            check(draft(custodyId).photos.photos[angle]?.file == file)
            it.getJSONObject("uploaded").put(angle.name, JSONObject().put("file", file.name).put("url", url))
        }
    }

    @Synchronized fun uploadFinished(custodyId: String) = update(custodyId) { it.put("queued", false) }

    @Synchronized fun pauseUpload(custodyId: String) = update(custodyId) {
        // Once a start request exists, the upload can no longer be paused.
        check(it.textOrNull("startRequest") == null)
        it.put("queued", false)
    }

    @Synchronized fun beginStart(custodyId: String): String {
        var requestId = ""
        update(custodyId) {
            check(draft(custodyId).ready)
            // An existing request id is reused, so a retried start sends the same id; the var
            // carries the value out of the lambda.
            requestId = it.textOrNull("startRequest") ?: java.util.UUID.randomUUID().toString()
            it.put("startRequest", requestId)
        }
        return requestId
    }

    @Synchronized fun rejectedStart(custodyId: String, invalidPhotos: Boolean) = update(custodyId) {
        // After completion the request is kept; invalidPhotos clears every upload record so all
        // photos must be uploaded again.
        check(it.textOrNull("completedShift") == null)
        it.remove("startRequest")
        if (invalidPhotos) it.put("uploaded", JSONObject())
    }

    @Synchronized fun completeStart(custodyId: String, shiftId: String) = update(custodyId) {
        it.put("completedShift", uuid(shiftId)).put("queued", false)
    }

    @Synchronized fun nextInspection(bag: AssignedBag): WorkDraft {
        val current = draft(bag)
        if (current.completedShift != null) {
            val meta = metaFile(bag.custodyId)
            // Archives the finished meta as completed-<draftId>.json before overwriting it with a
            // fresh draft that has a new id.
            File(directory, "completed-${current.id}.json").writeCourierCache(meta.readCourierCache())
            JSONObject().put("id", java.util.UUID.randomUUID().toString()).put("custody", bag.custodyId).put("bag", bag.id)
                .put("uploaded", JSONObject()).put("queued", false).also { meta.writeCourierCache(it) }
        }
        return draft(bag)
    }

    @Synchronized
    fun pruneConfirmed(now: Long) {
        // 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, so only archives last modified more than seven
        // days ago are considered; unreadable or incomplete ones are skipped.
        directory.listFiles().orEmpty().filter { it.name.startsWith("completed-") && it.extension == "json" && now - it.lastModified() > 7 * 24 * 60 * 60 * 1000L }.forEach { file ->
            val meta = runCatching { file.readCourierCache() }.getOrNull() ?: return@forEach
            if (meta.textOrNull("completedShift") == null) return@forEach
            val draftId = runCatching { uuid(meta.getString("id")) }.getOrNull() ?: return@forEach
            // The archive is deleted only when the photo store reports that it discarded its
            // confirmed copy.
            if (photos(draftId).discardConfirmedCopy()) file.delete()
        }
    }
    @Synchronized fun pendingEnd(): String? = File(directory, "end.json").takeIf(File::exists)?.readCourierCache()?.textOrNull("shift")
    @Synchronized
    fun pendingEnd(shiftId: String?) {
        // A null shift is written as JSON null, and pendingEnd() then returns null for it.
        File(directory, "end.json").writeCourierCache(JSONObject().put("shift", shiftId ?: JSONObject.NULL))
    }

    /**
     * Read-modify-write with no lock of its own; callers hold the monitor. If change throws, the
     * write is skipped and the file is left unchanged.
     */
    private fun update(custodyId: String, change: (JSONObject) -> Unit) {
        val file = metaFile(custodyId)
        val value = file.readCourierCache().apply(change)
        file.writeCourierCache(value)
    }

    private fun metaFile(custodyId: String) = File(directory, "draft-${uuid(custodyId)}.json")
    private fun photos(draftId: String) = InspectionPhotoStore(File(directory, "photos"), "$accountId:$draftId")

    private fun File.readCourierCache(): JSONObject {
        // Accepts 1 byte to 2,097,152 bytes; a missing or empty file has length 0 and fails with
        // IllegalArgumentException.
        require(length() in 1L..2L * 1024 * 1024)
        return JSONObject(readText())
    }

    // Writes to a temporary file, syncs it and then atomically replaces the target.
    private fun File.writeCourierCache(value: JSONObject) {
        // The temporary file sits in the same directory so that ATOMIC_MOVE stays on one file
        // system.
        val temporary = File(parentFile, "$name.tmp")
        FileOutputStream(temporary).use { stream ->
            stream.write(value.toString().toByteArray(Charsets.UTF_8))
            stream.fd.sync()
        }
        Files.move(temporary.toPath(), toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
    }
}
