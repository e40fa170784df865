package com.teldavia.courier.auth

import android.content.Context
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption

/**
 * Keeps the session in a private file under noBackupFilesDir, so it is never backed up or moved to
 * another device. Writes go to a temporary file that then replaces the old one atomically; one
 * process-wide lock serialises the several instances that exist.
 */
class SecureSessionStore(context: Context) : SessionStore {
    private val file = File(context.noBackupFilesDir, "courier-session.json")

    override fun read(): StoredSession? = guarded {
        if (file.exists()) AuthJson.decode(file.readBytes()) else null
    }

    override fun write(session: StoredSession?) = guarded {
        val next = File(file.parentFile, "${file.name}.tmp")
        next.writeBytes(AuthJson.encode(session))
        Files.move(next.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        Unit
    }

    private fun <T> guarded(block: () -> T): T = synchronized(lock) {
        try {
            block()
        } catch (error: Exception) {
            throw AuthException(AuthProblem.Storage)
        }
    }

    private companion object {
        val lock = Any()
    }
}
