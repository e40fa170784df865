/*
 * Turns an image file into an upright JPEG whose longest edge is at most MAX_EDGE pixels. It
 * decodes at a power-of-two sample size chosen from the bounds alone, scales the rest of the way,
 * then applies the EXIF flip and rotation. Finally it writes a quality-85 JPEG and syncs it to
 * disk.
 */
package com.teldavia.courier.data

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.IOException
import kotlin.math.roundToInt

object InspectionImageEncoder {
    private const val MAX_EDGE = 1600

    fun encode(source: File, destination: File) {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(source.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IOException("Invalid image")
        bounds.inJustDecodeBounds = false
        bounds.inSampleSize = 1
        // Doubles the sample size only while the doubled size still leaves the longest edge at or
        // above MAX_EDGE, so the decode never undershoots. For example, a 4000 px edge gives size
        // 2 (about 2000 px), because 4000/4 = 1000 is below 1600.
        while (maxOf(bounds.outWidth, bounds.outHeight) / (bounds.inSampleSize * 2) >= MAX_EDGE) {
            bounds.inSampleSize *= 2
        }

        val sampled = BitmapFactory.decodeFile(source.path, bounds) ?: throw IOException("Decode failed")
        var resized: Bitmap? = null
        var oriented: Bitmap? = null
        try {
            // Never upscales: a 1200 px edge keeps scale 1, while a 2000 px edge gets 0.8 and ends
            // at 1600.
            val scale = (MAX_EDGE.toFloat() / maxOf(sampled.width, sampled.height)).coerceAtMost(1f)
            resized = Bitmap.createScaledBitmap(
                sampled,
                (sampled.width * scale).roundToInt().coerceAtLeast(1),
                (sampled.height * scale).roundToInt().coerceAtLeast(1),
                true
            )
            val exif = ExifInterface(source)
            val matrix = Matrix().apply {
                if (exif.isFlipped) postScale(-1f, 1f)
                postRotate(exif.rotationDegrees.toFloat())
            }
            oriented = Bitmap.createBitmap(resized, 0, 0, resized.width, resized.height, matrix, true)
            destination.outputStream().use { output ->
                if (!oriented.compress(Bitmap.CompressFormat.JPEG, 85, output)) throw IOException("Encode failed")
                output.fd.sync()
            }
        } finally {
            // Both create calls can return their input unchanged, so the identity checks stop one
            // bitmap from being recycled twice.
            if (oriented !== resized && oriented !== sampled) oriented?.recycle()
            if (resized !== sampled) resized?.recycle()
            sampled.recycle()
        }
    }
}
