/*
 * Writes bytes to a content URI and closes the stream; a null stream throws IllegalStateException.
 */
package com.teldavia.courier.ui.screens

import android.content.Context
import android.net.Uri

internal fun writeDocument(
    context: Context,
    uri: Uri,
    bytes: ByteArray,
) {
    checkNotNull(context.contentResolver.openOutputStream(uri)).use { output -> output.write(bytes) }
}
