/*
 * Keeps one in-progress tracking draft in storage excluded from backup. It is stored either as a
 * JSON file written atomically or, for "gps-trial-v1" drafts, as a SQLite outbox with a
 * points-free header row plus one row per point. read prefers the JSON file whenever it exists.
 * write sends gps-trial drafts to JSON once that file exists. All database access runs inside one
 * transaction in withGpsDatabase.
 */
package com.teldavia.courier.tracking

import android.content.Context
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.util.AtomicFile
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class PrivateTrackingStore(context: Context) : TrackingStore {
    private val file = AtomicFile(File(context.noBackupFilesDir, "courier-location.json"))
    private val gpsFile = File(context.noBackupFilesDir, "courier-gps-outbox.db")
    override fun read(): TrackingDraft? {
        if (file.baseFile.exists()) {
            // Files over 512 KiB throw IllegalArgumentException instead of being loaded.
            require(file.baseFile.length() <= 512 * 1024)
            return file.openRead().use { it.readBytes().toString(Charsets.UTF_8).decodeTrackingDraft() }
        }
        if (!gpsFile.exists()) return null
        return withGpsDatabase { database ->
            val header = database.rawQuery("SELECT header FROM session", null).use { cursor ->
                if (cursor.moveToFirst()) JSONObject(cursor.getString(0)) else null
            }
            // Without a session row there is no draft, so read returns null even when the database
            // file exists.
            header?.let {
                val rows = JSONArray()
                // Points are read in sequence order, capped at 6001 rows, and attached under
                // "points" so the header decodes as a full draft.
                database.rawQuery("SELECT fix FROM points ORDER BY sequence LIMIT ?", arrayOf("6001")).use { cursor ->
                    while (cursor.moveToNext()) rows.put(JSONObject(cursor.getString(0)))
                }
                it.put("points", rows).decodeTrackingDraft()
            }
        }
    }
    override fun write(draft: TrackingDraft?) {
        if (draft == null) {
            file.delete()
            // If deleteDatabase reports that nothing was removed, check throws
            // IllegalStateException.
            if (gpsFile.exists()) check(SQLiteDatabase.deleteDatabase(gpsFile))
            return
        }
        // Once the JSON file exists, gps-trial drafts go there too, matching read's preference for
        // that file.
        if (draft.consentVersion == "gps-trial-v1" && !file.baseFile.exists()) {
            writeGps(draft)
            return
        }
        val payload = draft.encode().toByteArray(Charsets.UTF_8)
        require(payload.size <= 512 * 1024)
        val stream = file.startWrite()
        try {
            stream.write(payload)
            file.finishWrite(stream)
        } catch (error: Exception) {
            // failWrite abandons the new bytes, and the error still reaches the caller.
            file.failWrite(stream)
            throw error
        }
    }
    private fun writeGps(draft: TrackingDraft) = withGpsDatabase { database ->
        // Drop stored points outside the draft's window, then append only the ones not yet stored.
        val firstSequence = draft.nextSequence - draft.points.size
        // The window assumes contiguous sequences ending before nextSequence, so nextSequence 10
        // with 4 points gives 6 to 9.
        database.execSQL(
            "DELETE FROM points WHERE sequence < ? OR sequence >= ?",
            arrayOf(firstSequence, draft.nextSequence),
        )
        val maxSequence = DatabaseUtils.longForQuery(database, "SELECT COALESCE(MAX(sequence), 0) FROM points", null).toInt()
        // If the window is 6 to 9 and the stored maximum is 7, firstOffset is 2 and only 8 and 9
        // are inserted. An empty table gives 0, which clamps the offset to 0 so every point is
        // inserted.
        val firstOffset = maxOf(0, maxSequence + 1 - firstSequence)
        database.compileStatement("INSERT INTO points(sequence, fix) VALUES (?, ?)").use { statement ->
            for (offset in firstOffset until draft.points.size) {
                val point = draft.points[offset]
                statement.bindLong(1, point.sequence.toLong())
                statement.bindString(2, point.json().toString())
                statement.executeInsert()
            }
        }
        // The fixed id 1 keeps a single header row, which each write replaces.
        database.execSQL(
            "INSERT OR REPLACE INTO session(id, header) VALUES (1, ?)",
            arrayOf(draft.copy(points = emptyList()).encode()),
        )
    }
    private fun <T> withGpsDatabase(action: (SQLiteDatabase) -> T): T =
        SQLiteDatabase.openOrCreateDatabase(gpsFile, null).use { database ->
            database.rawQuery("PRAGMA secure_delete = ON", null).use { it.moveToFirst() }
            database.beginTransaction()
            try {
                database.execSQL("CREATE TABLE IF NOT EXISTS session(id INTEGER PRIMARY KEY, header TEXT NOT NULL)")
                database.execSQL("CREATE TABLE IF NOT EXISTS points(sequence INTEGER PRIMARY KEY, fix TEXT NOT NULL)")
                // The success mark comes only after action returns, so any exception rolls back
                // the schema and the data changes together.
                action(database).also { database.setTransactionSuccessful() }
            } finally {
                database.endTransaction()
            }
        }
}
