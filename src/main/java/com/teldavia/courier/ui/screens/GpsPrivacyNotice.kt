/*
 * Serves the bundled GPS privacy notice PDF from app assets in two ways. One is an ACTION_VIEW
 * intent that exposes a cached copy through FileProvider, and the other copies it to a
 * caller-chosen destination URI. Both do their file work on the IO dispatcher.
 */
package com.teldavia.courier.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.AtomicFile

import androidx.core.content.FileProvider
import androidx.core.net.toUri

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

const val BUNDLED_GPS_NOTICE_FILE = "gps-trial-privacy-notice-v1-4.pdf"

private const val PUBLIC_GPS_NOTICE = "https://notices.delivery-app.example/legal/2026-11-22/gps-trial-privacy-notice-v1-4.pdf"

internal suspend fun gpsPrivacyNoticeIntent(
    context: Context,
): Intent = Intent(Intent.ACTION_VIEW)
    .setDataAndType(withContext(Dispatchers.IO) { gpsPrivacyNoticeUri(context) }, "application/pdf")
    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

/**
 * Fails with IllegalStateException when the resolver returns no stream for the destination.
 */
internal suspend fun saveBundledGpsPrivacyNotice(
    context: Context,
    destination: Uri,
) {
    withContext(Dispatchers.IO) {
        checkNotNull(context.contentResolver.openOutputStream(destination)).use { output ->
            context.assets.open(BUNDLED_GPS_NOTICE_FILE).use { source -> source.copyTo(output) }
        }
    }
}

private fun gpsPrivacyNoticeUri(context: Context): Uri {
    val notice = File(context.cacheDir, "gps-privacy-notice/$BUNDLED_GPS_NOTICE_FILE")
    // The copy is made once per cache, and an existing file is reused.
    if (!notice.isFile) {
        // AtomicFile writes to a side file and renames it on finishWrite, so an interrupted copy
        // never passes the isFile check.
        val staging = AtomicFile(notice)
        val output = staging.startWrite()
        try {
            context.assets.open(BUNDLED_GPS_NOTICE_FILE).use { input -> input.copyTo(output) }
            staging.finishWrite(output)
        } catch (error: Exception) {
            staging.failWrite(output)
            throw error
        }
    }
    return FileProvider.getUriForFile(context, "${context.packageName}.gpsnotice", notice)
}
