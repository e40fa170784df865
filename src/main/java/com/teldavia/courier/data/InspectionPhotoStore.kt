/*
 * Keeps at most one JPEG per photo angle, under a directory named by the SHA-256 hex of the scope.
 * Each angle's properties file names its payload, capture time and payload hash. read accepts a
 * payload only when that metadata parses and the size and hash match; otherwise it marks the angle
 * damaged. put writes the new payload and a temporary metadata file, then moves the metadata over
 * the old one, so a crash before that move leaves the previous photo visible. recover clears
 * leftovers, and every public method is synchronized on the store instance only.
 */
package com.teldavia.courier.data

import com.teldavia.courier.model.PhotoAngle
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Properties
import java.util.UUID

/**
 * commit moves finished metadata into place; the default atomic replacing move throws if the
 * filesystem cannot rename atomically.
 */
class InspectionPhotoStore(
    root: File,
    scope: String,
    private val commit: (File, File) -> Unit = { source, destination ->
        Files.move(
            source.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING
        )
    }
) {
    // The scope is hashed so it can be used safely as a directory name.
    private val directory = File(root, scope.toByteArray().sha256())

    @Synchronized
    fun read(): InspectionDraft {
        val photos = linkedMapOf<PhotoAngle, QueuedPhoto>()
        val damaged = linkedSetOf<PhotoAngle>()
        PhotoAngle.entries.forEach { angle ->
            val metadata = metadataFile(angle)
            if (!metadata.exists()) return@forEach
            try {
                val properties = Properties().apply { FileInputStream(metadata).use(::load) }
                val fileName = properties.getProperty("file") ?: throw IOException("Missing photo")
                // Accepts only the UUID-style names put generates, which contain no path
                // separators, so metadata cannot point outside the directory.
                if (!PHOTO_NAME.matches(fileName)) throw IOException("Invalid photo name")
                val file = File(directory, fileName)
                // A missing capturedAt makes toLong throw, which puts the angle in damagedAngles.
                val capturedAt = properties.getProperty("capturedAt").toLong()
                if (file.length() !in 1..MAX_PHOTO_BYTES ||
                    file.readBytes().sha256() != properties.getProperty("sha256")
                ) {
                    throw IOException("Incomplete photo")
                }
                photos[angle] = QueuedPhoto(angle, file, capturedAt)
            } catch (_: Exception) {
                damaged.add(angle)
            }
        }
        return InspectionDraft(photos.toMap(), damaged.toSet())
    }

    @Synchronized
    fun put(angle: PhotoAngle, jpeg: File, capturedAtMillis: Long): InspectionDraft {
        if (jpeg.length() !in 1..MAX_PHOTO_BYTES) throw IOException("Invalid photo size")
        if (!directory.isDirectory && !directory.mkdirs()) throw IOException("Storage unavailable")
        // Looked up before writing so the old payload can be deleted after the commit; an angle
        // that reads as damaged gives null here, so its payload is not deleted.
        val previous = read().photos[angle]
        val file = File(directory, "${UUID.randomUUID()}.jpg")
        val metadata = File(directory, "${angle.name}.properties.tmp")
        try {
            file.outputStream().use { output ->
                jpeg.inputStream().use { input -> input.copyTo(output) }
                output.fd.sync()
            }
            Properties().apply {
                setProperty("file", file.name)
                setProperty("capturedAt", capturedAtMillis.toString())
                setProperty("sha256", file.readBytes().sha256())
            }.also { properties ->
                metadata.outputStream().use { output ->
                    properties.store(output, null)
                    output.fd.sync()
                }
            }
            // This move is the commit point: until it succeeds, read still resolves the angle to
            // the previous payload.
            commit(metadata, metadataFile(angle))
        } catch (error: Exception) {
            file.delete()
            metadata.delete()
            throw error
        }
        // Deleted only after the commit, so a failed put never leaves the angle without a payload.
        previous?.file?.delete()
        return read()
    }

    @Synchronized
    fun recover(): InspectionDraft {
        val draft = read()
        // With any damaged angle nothing is deleted, since its unreadable metadata may still refer
        // to a payload that looks orphaned.
        if (draft.damagedAngles.isNotEmpty()) return draft
        val payloads = draft.photos.values.mapTo(mutableSetOf()) { it.file.name }
        directory.listFiles().orEmpty().filter { file ->
            val photoOrphan = PHOTO_NAME.matches(file.name) && file.name !in payloads
            val metadataOrphan = PhotoAngle.entries.any { file.name == "${it.name}.properties.tmp" }
            photoOrphan || metadataOrphan
        }.forEach { it.delete() }
        return draft
    }

    @Synchronized
    internal fun discardConfirmedCopy(): Boolean = !directory.exists() || directory.deleteRecursively()

    private fun metadataFile(angle: PhotoAngle) = File(directory, "${angle.name}.properties")

    companion object {
        private const val MAX_PHOTO_BYTES = 10L * 1024 * 1024
        private val PHOTO_NAME = Regex("[0-9a-f-]{36}\\.jpg")

        private fun ByteArray.sha256() = MessageDigest.getInstance("SHA-256")
            .digest(this)
            .joinToString("") { "%02x".format(it) }
    }
}
