/*
 * Checks the pure state functions reduceCourierState and photoCaptureCommitted. Each test builds a
 * CourierUiState with copy, applies an action or a committed capture, and asserts on the state
 * that comes back. The shared open value is the initial state with the inspection already open.
 */
package com.teldavia.courier.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class CourierReducerTest {
    private val open = initialCourierUiState().copy(inspectionOpen = true)

    @Test
    fun inspectionOpensOnlyWithBagOnlineAndOffShift() {
        val state = initialCourierUiState()
        assertTrue(reduceCourierState(state, CourierAction.OpenInspection).inspectionOpen)
        val offline = state.copy(bagOnline = false)
        // A refused action returns the very same instance, which assertSame checks.
        assertSame(offline, reduceCourierState(offline, CourierAction.OpenInspection))
        // Any status other than OffShift counts as on shift, so the first such entry is used.
        val onShift = state.copy(shiftStatus = ShiftStatus.entries.first { it != ShiftStatus.OffShift })
        assertFalse(reduceCourierState(onShift, CourierAction.OpenInspection).inspectionOpen)
    }

    @Test
    fun sequenceMovesToNextGapAndClosesWhenComplete() {
        val started = reduceCourierState(open, CourierAction.ContinuePhotos)
        assertEquals(PhotoAngle.entries.first(), started.cameraAngle)
        assertTrue(started.captureSequence)
        var paths = emptyMap<PhotoAngle, String>()
        var state = started
        for (angle in PhotoAngle.entries) {
            assertEquals(angle, state.cameraAngle)
            paths = paths + (angle to "/photos/$angle.jpg")
            // Each commit passes the map of every photo taken so far. The camera must move to the
            // next angle in entry order, and busy must be cleared.
            state = photoCaptureCommitted(state.copy(busy = true), paths)
            assertFalse(state.busy)
        }
        // Once every angle has a path, the camera closes, the sequence ends and the inspection
        // counts as complete.
        assertNull(state.cameraAngle)
        assertFalse(state.captureSequence)
        assertTrue(state.inspectionComplete)
    }

    @Test
    fun retakeIsASingleShotAndBusyKeepsTheCameraOpen() {
        val first = PhotoAngle.entries.first()
        val captured = open.copy(photoPaths = mapOf(first to "/photos/a.jpg"))
        // Capturing an angle that already has a photo opens the camera for that angle alone, not
        // as a sequence, and committing it closes the camera.
        val retake = reduceCourierState(captured, CourierAction.CapturePhoto(first))
        assertEquals(first, retake.cameraAngle)
        assertFalse(retake.captureSequence)
        assertNull(photoCaptureCommitted(retake, captured.photoPaths).cameraAngle)
        val busy = retake.copy(busy = true)
        // While busy, closing the camera is ignored and the state comes back unchanged.
        assertSame(busy, reduceCourierState(busy, CourierAction.CloseCamera))
    }

    @Test
    fun endShiftOnlyReportsTheServerUnavailable() {
        val state = reduceCourierState(initialCourierUiState(), CourierAction.EndShift)
        assertEquals(CourierMessage.ServerUnavailable, state.message)
        assertEquals(ShiftStatus.OffShift, state.shiftStatus)
    }
}
