/*
 * Holds one shift's verification state and decides whether end photos can be submitted.
 */
package com.teldavia.courier.business

data class ShiftVerification(
    val shiftId: String,
    val endedAt: Long?,
    val closureReason: String?,
    val start: ShiftPhotoVerification,
    val end: ShiftPhotoVerification,
    val closingRequirement: ClosingRequirement = ClosingRequirement.NotRequired,
) {
    /**
     * True only when the closure is not "legacy", the shift is open or its closing is Pending, and
     * end is Missing or Rejected.
     */
    val canSubmit: Boolean
        get() = closureReason != "legacy" &&
                (endedAt == null || closingRequirement == ClosingRequirement.Pending) &&
                end.status in setOf(
                    InspectionStatus.Missing,
                    InspectionStatus.Rejected,
                )
}
