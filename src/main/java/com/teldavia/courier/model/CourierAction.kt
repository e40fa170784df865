/*
 * Models each user action as a sealed type, so a when over it can be exhaustive.
 */
package com.teldavia.courier.model

sealed interface CourierAction {
    data object OpenInspection : CourierAction
    data object CloseInspection : CourierAction
    /**
     * Only photo and tab actions carry data; the rest are singleton objects.
     */
    data class CapturePhoto(val angle: PhotoAngle) : CourierAction
    data class ReviewPhoto(val angle: PhotoAngle) : CourierAction
    data object ClosePhotoReview : CourierAction
    data object CloseCamera : CourierAction
    data object ContinuePhotos : CourierAction
    data object DismissMessage : CourierAction
    data object EndShift : CourierAction
    data class SelectTab(val tab: AppTab) : CourierAction
}
