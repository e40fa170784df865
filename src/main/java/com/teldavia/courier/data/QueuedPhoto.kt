/*
 * One stored photo: its angle, payload file and capture time in milliseconds.
 */
package com.teldavia.courier.data

import com.teldavia.courier.model.PhotoAngle
import java.io.File

data class QueuedPhoto(
    val angle: PhotoAngle,
    val file: File,
    val capturedAtMillis: Long
)
