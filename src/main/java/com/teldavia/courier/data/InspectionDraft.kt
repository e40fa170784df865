/*
 * Snapshot of stored photos by angle, plus angles whose stored copy failed checks.
 */
package com.teldavia.courier.data

import com.teldavia.courier.model.PhotoAngle

data class InspectionDraft(
    val photos: Map<PhotoAngle, QueuedPhoto>,
    val damagedAngles: Set<PhotoAngle> = emptySet()
)
