/*
 * Holds an inspection status, an optional inspection id and the photo strings.
 */
package com.teldavia.courier.business

data class ShiftPhotoVerification(
    val status: InspectionStatus,
    val inspectionId: String?,
    val photos: List<String>,
)
