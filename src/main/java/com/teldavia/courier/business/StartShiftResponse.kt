/*
 * Starts a shift through api using the draft's uploaded photos.
 */
package com.teldavia.courier.business

import com.teldavia.courier.model.PhotoAngle

internal suspend fun CourierBusinessRepository.startShiftResponse(access: String, requestId: String, draft: WorkDraft): String {
    // Photos follow PhotoAngle.entries order, and any angle not yet uploaded throws
    // IllegalStateException.
    val uploaded = PhotoAngle.entries.map { checkNotNull(draft.uploaded[it]) }
    return api.start(access, uploaded, requestId, draft.custodyId)
}
