/*
 * Holds one work item's custody and bag ids, inspection photos, an uploaded string per photo
 * angle, a queued flag and optional start request and completed shift strings; ready depends only
 * on the photo and upload counts.
 */
package com.teldavia.courier.business

import com.teldavia.courier.data.InspectionDraft
import com.teldavia.courier.model.PhotoAngle

data class WorkDraft(
    val id: String,
    val custodyId: String,
    val bagId: String,
    val photos: InspectionDraft,
    val uploaded: Map<PhotoAngle, String>,
    val queued: Boolean,
    val startRequest: String?,
    val completedShift: String?,
) {
    // All four angles must be captured and uploaded.
    val ready: Boolean get() = photos.photos.size == 4 && uploaded.size == 4
}
