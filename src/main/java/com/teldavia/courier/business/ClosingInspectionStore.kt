/*
 * Keeps closing inspection drafts for one account as one JSON file per shift, in a folder named
 * from the account id, with each draft's photos held in an InspectionPhotoStore keyed by draft id.
 * prepare starts a draft and archives any earlier record. save adds photos, queue and pause switch
 * the queued flag, uploaded records upload ids, beginSubmission marks the draft as sending, and
 * confirm, invalidSubmission or archiveSuperseded end that attempt. Every public method
 * synchronizes on the instance. Each change re-reads the file and rewrites it through write's
 * temp-file move.
 */
package com.teldavia.courier.business

import com.teldavia.courier.data.InspectionPhotoStore
import com.teldavia.courier.model.PhotoAngle
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import org.json.JSONObject

class ClosingInspectionStore(root: File, private val accountId: String) {
    /**
     * The folder is created when the store is built, and later reads and writes expect it to be
     * there.
     */
    private val directory = File(root, accountId.uuid()).also { it.mkdirs() }

    /**
     * Uses the canonical path, so stores on the same folder give equal keys even when the path is
     * spelled differently.
     */
    internal val lockKey: String
        get() = directory.canonicalPath

    /**
     * Only shift-*.json files match, so archive files and .tmp files are skipped. A file removed
     * between listing and reading fails checkNotNull.
     */
    @Synchronized
    fun pending(): List<ClosingDraft> = directory.listFiles().orEmpty()
        .filter { it.name.startsWith("shift-") && it.extension == "json" }
        .map { checkNotNull(read(it.name.removePrefix("shift-").removeSuffix(".json"))) }
        .filter { !it.confirmed }

    @Synchronized
    fun read(shiftId: String): ClosingDraft? {
        val file = file(shiftId)
        if (!file.exists()) return null
        val value = json(file)
        val id = value.getString("id").uuid()
        // A shift file whose stored shift differs from the one asked for fails here.
        require(value.getString("shift") == shiftId.uuid())
        val photos = photos(id).read()
        val uploaded = value.getJSONObject("uploaded")
        // An upload only counts while it still belongs to the photo currently stored for that angle.
        val uploads = PhotoAngle.entries.mapNotNull { angle ->
            val item = uploaded.optJSONObject(angle.name) ?: return@mapNotNull null
            val file = item.getString("file")
            // If an angle's upload names a.jpg but the photo store now holds b.jpg for it, that
            // upload is dropped from uploads.
            if (file == photos.photos[angle]?.file?.name) angle to item.getString("upload").uuid() else null
        }.toMap()
        return ClosingDraft(
            id,
            shiftId.uuid(),
            value.textOrNull("replaces"),
            photos,
            uploads,
            value.optBoolean("queued"),
            value.optBoolean("sending"),
            value.optBoolean("confirmed")
        )
    }

    @Synchronized
    fun prepare(verification: ShiftVerification): ClosingDraft {
        check(verification.canSubmit)
        val current = read(verification.shiftId)
        // An unconfirmed draft whose id differs from the end inspection id is the one in progress
        // and is returned unchanged. In every other case a new draft is made.
        if (current != null && !current.confirmed && current.id != verification.end.inspectionId) {
            check(current.replaces == verification.end.inspectionId)
            return current
        }
        // Copies the old record to archive-<id>.json before the shift file is overwritten.
        current?.let {
            write(File(directory, "archive-${it.id}.json"), json(file(it.shiftId)))
        }
        val file = file(verification.shiftId)
        // A fresh random id gives the new draft its own photo store key, so it starts with no
        // photos.
        write(file, JSONObject()
            .put("id", UUID.randomUUID().toString())
            .put("shift", verification.shiftId)
            .put("replaces", verification.end.inspectionId ?: JSONObject.NULL)
            .put("uploaded", JSONObject())
            .put("queued", false)
            .put("sending", false)
            .put("confirmed", false))
        // Reads the draft back so the result goes through the same parsing and checks as read.
        return checkNotNull(read(verification.shiftId))
    }

    @Synchronized
    fun save(shift: String, angle: PhotoAngle, image: File) {
        val draft = checkNotNull(read(shift))
        check(draft.editable)
        photos(draft.id).put(angle, image, System.currentTimeMillis())
    }

    @Synchronized
    fun queue(shift: String) = update(shift) {
        val draft = checkNotNull(read(shift))
        // Runs inside update, after the JSON is loaded. Queuing needs exactly four stored photos.
        check(!draft.confirmed && !draft.sending && draft.photos.photos.size == 4)
        it.put("queued", true)
    }

    @Synchronized
    fun pause(shift: String) = update(shift) {
        // Checks the raw JSON flags, not a parsed draft.
        check(!it.optBoolean("sending") && !it.optBoolean("confirmed"))
        it.put("queued", false)
    }

    @Synchronized
    fun uploaded(shift: String, angle: PhotoAngle, image: File, upload: String) = update(shift) {
        val draft = checkNotNull(read(shift))
        // The image must be the file stored now for that angle. Only its name is kept, for read to
        // compare later.
        check(draft.photos.photos[angle]?.file == image)
        it.getJSONObject("uploaded").put(
            angle.name,
            JSONObject().put("file", image.name).put("upload", upload.uuid())
        )
    }

    @Synchronized
    fun finishUpload(shift: String) = update(shift) { it.put("queued", false) }

    @Synchronized
    fun beginSubmission(shift: String): ClosingRequest {
        val draft = checkNotNull(read(shift))
        check(draft.ready && !draft.confirmed)
        // The request is built from the draft read before the flags changed.
        update(shift) { it.put("sending", true).put("queued", false) }
        return draft.request()
    }

    @Synchronized
    fun confirm(shift: String) = update(shift) {
        it.put("confirmed", true).put("sending", false).put("queued", false)
    }

    @Synchronized
    fun archiveSuperseded(shift: String) {
        val draft = checkNotNull(read(shift))
        val archive = File(directory, "archive-${draft.id}.json")
        // The archive is marked superseded and the shift file is deleted, so read and pending no
        // longer see this shift.
        write(archive, json(file(shift)).put("superseded", true))
        check(file(shift).delete())
    }

    @Synchronized
    fun invalidSubmission(shift: String) = update(shift) {
        // Clearing uploaded leaves no photo with a recorded upload. The draft stays unconfirmed.
        it.put("sending", false).put("queued", false).put("uploaded", JSONObject())
    }

    /**
     * The key joins the account, "closing" and the draft id, so successive drafts for one shift
     * keep separate photos.
     */
    private fun photos(id: String) =
        InspectionPhotoStore(File(directory, "photos"), "$accountId:closing:$id")

    private fun file(shift: String) = File(directory, "shift-${shift.uuid()}.json")

    // Rejects empty files and files larger than 2 MiB.
    private fun json(file: File): JSONObject {
        val size = file.length()
        require(size in 1..2_097_152)
        return JSONObject(file.readText())
    }

    private fun update(shift: String, block: (JSONObject) -> Unit) {
        val file = file(shift)
        // Read, change and write happen under the caller's lock, so other calls on this instance
        // cannot interleave with them.
        val value = json(file(shift))
        block(value)
        write(file, value)
    }

    // Writes to a temporary file, syncs it and atomically replaces the target.
    private fun write(file: File, value: JSONObject) {
        // The temp file sits in the same folder as the target, so the move stays on one file
        // system.
        val temporary = File(directory, "${file.name}.tmp")
        FileOutputStream(temporary).use {
            it.write(value.toString().toByteArray())
            // Syncing before the move puts the contents on disk before the target name points at
            // them.
            it.fd.sync()
        }
        Files.move(
            temporary.toPath(),
            file.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }
}
