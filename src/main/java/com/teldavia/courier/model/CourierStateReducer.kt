/*
 * Pure functions that create and advance the courier screen state; each returns a copied
 * CourierUiState, or the same instance when an action does not apply in the current state. Most
 * inspection actions are ignored unless inspectionOpen is set, and camera actions are also ignored
 * while busy is true. CapturePhoto and ContinuePhotos choose a cameraAngle. After photos are
 * saved, photoCaptureCommitted moves the camera to the next missing angle while captureSequence
 * holds.
 */
package com.teldavia.courier.model

fun initialCourierUiState(): CourierUiState =
    CourierUiState(
        selectedTab = AppTab.Home,
        courierName = "Sam Taylor",
        courierEmail = "sam.taylor@mail.example",
        availablePayoutPence = 13250,
        depositPence = 5000,
        bagSerial = "PXB-V4-00003",
        bagOnline = true,
        bagBatteryPercent = 82,
        returnHubName = "Whitechapel Hub",
        returnDueTime = "18:00",
        shiftStatus = ShiftStatus.OffShift,
        shiftStartedAtMillis = null,
        inspectionOpen = false,
    )

fun reduceCourierState(
    state: CourierUiState,
    action: CourierAction,
): CourierUiState =
    when (action) {
        is CourierAction.SelectTab -> state.copy(selectedTab = action.tab)
        // An inspection opens only when canStartShift holds, meaning the bag is online and the
        // courier is off shift.
        CourierAction.OpenInspection -> if (state.canStartShift) state.copy(inspectionOpen = true) else state
        // Clears the camera, the capture sequence and the open review, so reopening shows no stale
        // camera; photoPaths are kept.
        CourierAction.CloseInspection -> state.copy(inspectionOpen = false, cameraAngle = null, captureSequence = false, reviewAngle = null)
        is CourierAction.CapturePhoto ->
            if (state.inspectionOpen && !state.busy) {
                // Retaking an angle that is already captured is a single shot. A new angle starts
                // a sequence that carries on through the remaining angles after each commit.
                state.copy(cameraAngle = action.angle, captureSequence = action.angle !in state.capturedPhotos)
            } else {
                state
            }
        CourierAction.ContinuePhotos -> {
            // The first missing angle in declaration order; with Front and Screen captured, this
            // is Back. It is null once all four are captured, which leaves the state unchanged.
            val nextAngle = PhotoAngle.entries.firstOrNull { it !in state.capturedPhotos }
            if (state.inspectionOpen && !state.busy && nextAngle != null) {
                state.copy(cameraAngle = nextAngle, captureSequence = true, reviewAngle = null)
            } else {
                state
            }
        }
        is CourierAction.ReviewPhoto -> if (state.inspectionOpen && action.angle in state.capturedPhotos) state.copy(reviewAngle = action.angle) else state
        CourierAction.ClosePhotoReview -> state.copy(reviewAngle = null)
        CourierAction.CloseCamera -> if (!state.busy) state.copy(cameraAngle = null, captureSequence = false) else state
        CourierAction.DismissMessage -> state.copy(message = null)
        CourierAction.EndShift -> state.copy(message = CourierMessage.ServerUnavailable)
    }

fun photoCaptureCommitted(
    state: CourierUiState,
    paths: Map<PhotoAngle, String>,
): CourierUiState =
    state.copy(
        photoPaths = paths,
        cameraAngle =
            if (state.captureSequence) {
                // With paths {Front, Back}, the camera moves to Screen; with all four, it is null
                // and the camera closes.
                PhotoAngle.entries.firstOrNull { it !in paths }
            } else {
                null
            },
        captureSequence =
            state.captureSequence &&
                PhotoAngle.entries.any { it !in paths },
        busy = false,
    )
