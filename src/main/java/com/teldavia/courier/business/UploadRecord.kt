/*
 * Records a finished upload in store, keeping the local file alongside the signed URL.
 */
package com.teldavia.courier.business

import com.teldavia.courier.data.QueuedPhoto
import com.teldavia.courier.model.PhotoAngle

internal fun CourierBusinessRepository.recordUpload(custodyId: String, angle: PhotoAngle, photo: QueuedPhoto, signed: SignedPhoto) {
    store.uploaded(custodyId, angle, photo.file, signed.fileUrl)
}
