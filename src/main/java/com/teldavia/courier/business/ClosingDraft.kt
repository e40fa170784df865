package com.teldavia.courier.business

import com.teldavia.courier.data.InspectionDraft
import com.teldavia.courier.model.PhotoAngle

/** A closing inspection of one shift: its photos, the upload ids per angle, and how far it got. */
data class ClosingDraft(
    val id: String,
    val shiftId: String,
    val replaces: String?,
    val photos: InspectionDraft,
    val uploaded: Map<PhotoAngle, String>,
    val queued: Boolean,
    val sending: Boolean,
    val confirmed: Boolean,
) {
    val editable: Boolean get() = !queued && !sending && !confirmed
    val ready: Boolean get() = photos.photos.size == 4 && uploaded.size == 4

    // The uploads go in angle order under the draft's id, the key the server echoes as inspection_id.
    fun request() = ClosingRequest(id, PhotoAngle.entries.map { uploaded.getValue(it) })
}
