/*
 * An immutable snapshot of the courier screen that reducers replace with copies. Its derived
 * properties are recomputed from photoPaths, bagOnline and shiftStatus on every read.
 */
package com.teldavia.courier.model

data class CourierUiState(
    val selectedTab: AppTab,
    val courierName: String,
    val courierEmail: String,
    val availablePayoutPence: Int,
    val depositPence: Int,
    val bagSerial: String,
    val bagOnline: Boolean,
    val bagBatteryPercent: Int,
    val returnHubName: String,
    val returnDueTime: String,
    val shiftStatus: ShiftStatus,
    val shiftStartedAtMillis: Long?,
    val inspectionOpen: Boolean,
    val photoPaths: Map<PhotoAngle, String> = emptyMap(),
    val cameraAngle: PhotoAngle? = null,
    val captureSequence: Boolean = false,
    val reviewAngle: PhotoAngle? = null,
    val themeMode: ThemeMode = ThemeMode.System,
    val busy: Boolean = false,
    val loading: Boolean = false,
    val message: CourierMessage? = null,
) {
    /**
     * An angle counts as captured only once its saved path is committed into photoPaths.
     */
    val capturedPhotos: Set<PhotoAngle>
        get() = photoPaths.keys
    val canStartShift: Boolean
        get() = bagOnline && shiftStatus == ShiftStatus.OffShift
    /**
     * The keys are PhotoAngle values, so equal sizes mean every angle has a photo.
     */
    val inspectionComplete: Boolean
        get() = capturedPhotos.size == PhotoAngle.entries.size
}
