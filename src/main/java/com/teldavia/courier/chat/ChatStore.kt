/*
 * Persists one account's chat draft as JSON, and its photos as JPEG files, in a folder under root
 * named by account.uuid(). Every read and write holds one lock shared by all stores. Writes go to
 * a temporary file, are synced, and are then moved over the target atomically. clear() deletes
 * root and increments a shared generation, so stores created before it throw on their next call.
 */
package com.teldavia.courier.chat

import com.teldavia.courier.business.uuid
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption

class ChatStore(root: File, account: String) {
    private val directory = File(root, account.uuid())
    /**
     * valid() compares this snapshot with the current generation.
     */
    private val epoch = generation

    // A store created before the last clear() must not touch the disk any more.
    private fun valid() = check(epoch == generation) { "Chat session ended" }

    private val metadata: File get() = File(directory, "draft.json")

    fun read(): ChatDraft = synchronized(lock) {
        valid()
        if (!metadata.exists()) return@synchronized ChatDraft()
        // Caps the draft file at 65,536 bytes before reading it.
        require(metadata.length() <= 65_536)
        val json = JSONObject(metadata.readText())
        val photos = json.getJSONArray("photos")
        // The "request" key is written as JSON null when absent, so isNull maps it back to a null
        // requestId.
        val draft = ChatDraft(
            body = json.getString("body"),
            photos = (0 until photos.length()).map { photos.getString(it).uuid() },
            requestId = json.takeUnless { it.isNull("request") }?.getString("request")?.uuid(),
            uncertain = json.getBoolean("uncertain"),
        )
        // A loaded draft must pass the same checks as a written one, so a corrupt file throws
        // rather than yielding an invalid draft.
        ChatStore.validate(draft)
        draft
    }

    fun write(draft: ChatDraft): Path = synchronized(lock) {
        valid()
        ChatStore.validate(draft)
        // mkdirs() returns false when the folder already exists, and isDirectory covers that case.
        check(directory.mkdirs() || directory.isDirectory)
        val json = JSONObject()
            .put("body", draft.body)
            .put("photos", JSONArray(draft.photos))
            .put("request", draft.requestId ?: JSONObject.NULL)
            .put("uncertain", draft.uncertain)
        // Because of the sync and atomic move, a reader sees either the old draft or the new one
        // in full, never a partial file.
        val temporary = File(directory, "draft.tmp")
        FileOutputStream(temporary).use {
            it.write(json.toString().toByteArray(Charsets.UTF_8))
            it.fd.sync()
        }
        Files.move(
            temporary.toPath(), metadata.toPath(), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    fun photo(id: String): ByteArray = synchronized(lock) {
        valid()
        val file = File(directory, "${id.uuid()}.jpg")
        // A missing file has length 0, so it fails here.
        require(file.length() in 1..5_242_880)
        file.readBytes()
    }

    fun put(id: String, bytes: ByteArray): Path = synchronized(lock) {
        valid()
        require(bytes.size in 1..5_242_880)
        check(directory.mkdirs() || directory.isDirectory)
        val target = File(directory, "${id.uuid()}.jpg")
        val temporary = File(directory, "$id.tmp")
        FileOutputStream(temporary).use {
            it.write(bytes)
            it.fd.sync()
        }
        Files.move(
            temporary.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }

    fun prune(keep: List<String>) = synchronized(lock) {
        valid()
        // Deletes each .jpg whose base name is not in keep. Nothing happens when listFiles()
        // returns null.
        directory.listFiles()?.filter { it.extension == "jpg" && it.nameWithoutExtension !in keep }
            ?.forEach(File::delete)
    }

    companion object {
        /**
         * All stores share this lock, so clear() cannot interleave with any store's disk access.
         */
        private val lock = Any()

        /**
         * Volatile because stores read it at construction without holding the lock.
         */
        @Volatile
        var generation = 0L
            private set

        fun validate(draft: ChatDraft) {
            // Counts code points, so 4,000 emoji (8,000 chars) still pass.
            require(draft.body.codePointCount(0, draft.body.length) <= 4_000)
            require(draft.photos.size <= 4 && draft.photos.distinct().size == draft.photos.size)
            // The results are discarded, and any exception from uuid() propagates.
            draft.photos.forEach(String::uuid)
            draft.requestId?.uuid()
            // An uncertain draft needs a requestId.
            require(!draft.uncertain || draft.requestId != null)
        }

        fun clear(root: File) {
            synchronized(lock) {
                generation++
                root.deleteRecursively()
            }
        }
    }
}
