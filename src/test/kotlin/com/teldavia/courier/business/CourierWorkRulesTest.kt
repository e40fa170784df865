/*
 * Tests three rules of the courier work repository built by WorkFixture against a StubServer. A
 * shift start keeps or drops its request id after a refusal or an unclear answer. A closing draft
 * is archived when another device ends the shift, and photos move only to or from the storage
 * host. Each test drives the server through its setters and failNext and checks the repository's
 * state flow or the files it writes; close stops the server after each test.
 */
package com.teldavia.courier.business

import com.teldavia.courier.model.PhotoAngle
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stub.server.StubServer.Companion.COURIER_EMAIL

/** The rules the courier work jobs rest on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CourierWorkRulesTest {
    /**
     * JUnit builds one instance per test method, so each test gets its own fixture, server and
     * signed-in courier.
     */
    private val f = WorkFixture()

    @After fun close() = f.close()

    @Test fun aRejectedStartIsKeptAndARetriedStartReusesItsRequestId() = runBlocking {
        val work = f.work
        // One saved photo per angle, queued and uploaded for the draft's custodyId, makes the
        // draft ready before the first start.
        work.prepareInspection()
        PhotoAngle.entries.forEach { work.savePhoto(it, f.photo) }
        work.queuePhotos()
        work.upload(work.state.value.draft!!.custodyId)
        f.server.setBagOnline(COURIER_EMAIL, false)
        // With the bag offline the server refuses the start; the draft stays ready and keeps no
        // startRequest.
        work.startShift()
        assertEquals(OperationsProblem.BagOffline, work.state.value.problem)
        assertNull(work.state.value.draft!!.startRequest)
        assertTrue(work.state.value.draft!!.ready)
        f.server.setBagOnline(COURIER_EMAIL, true)
        // A 503 on the start leaves the outcome unknown, so the problem is ShiftUncertain and the
        // draft keeps a request id.
        f.server.failNext("/v1/operations/shifts/start", 503)
        work.startShift()
        assertEquals(OperationsProblem.ShiftUncertain, work.state.value.problem)
        val request = work.state.value.draft!!.startRequest
        assertNotNull(request)
        // The retry reuses that request id, and once it succeeds the draft records the started
        // shift as completedShift.
        work.startShift()
        assertEquals(request, work.state.value.draft!!.startRequest)
        assertEquals(work.state.value.snapshot!!.shift!!.id, work.state.value.draft!!.completedShift)
    }

    @Test fun aClosingSupersededElsewhereIsArchived() = runBlocking {
        val shift = f.startShift()
        val here = f.closingPhotos(shift)
        // The same account closes the shift from another device.
        val elsewhere = CourierBusinessRepository(
            f.accountId, f.work.closing.auth, HttpOperationsApi(), CourierWorkStore(File(f.app.cacheDir, "elsewhere"), f.accountId),
        )
        // The other repository, with its own work store under elsewhere, prepares its own closing
        // photos and ends the shift.
        f.closingPhotos(shift, elsewhere.closing)
        elsewhere.endShift(shift)
        // Refreshing here finds the shift ended elsewhere, drops the local draft and writes its
        // archive marked superseded.
        f.work.closing.refresh(shift)
        assertTrue(f.work.closing.state.value.drafts.isEmpty())
        // single fails unless exactly one archive file for this draft's id exists anywhere under
        // noBackupFilesDir.
        val archive = f.app.noBackupFilesDir.walk().single { it.name == "archive-${here.id}.json" }
        assertTrue(archive.readText().contains("\"superseded\":true"))
    }

    @Test fun photosOnlyTravelToAndFromTheStorageHost() = runBlocking {
        val api = HttpOperationsApi()
        val foreign = "https://s3.storage.example.evil.test/pixel-bag-photos/2026/01/${java.util.UUID.randomUUID()}.jpg"
        // Both upload paths reject this host with Unavailable, whether for a start photo or a
        // closing photo.
        val refused = runCatching { api.upload(SignedPhoto("$foreign?signature=x", foreign), f.photo) }
        assertEquals(OperationsProblem.Unavailable, (refused.exceptionOrNull() as OperationsException).problem)
        val closing = runCatching { api.uploadClosing("00000000-0000-0000-0000-000000000001", ClosingUpload("00000000-0000-0000-0000-000000000002", foreign), f.photo) }
        assertEquals(OperationsProblem.Unavailable, (closing.exceptionOrNull() as OperationsException).problem)
        // A photo is fetched only when a loaded condition record lists it.
        f.work.loadConditions()
        val listed = f.work.state.value.conditions!!.single().photos.first()
        // Changing the listed file name gives a path no loaded record lists, which conditionPhoto
        // rejects with Forbidden.
        val unlisted = runCatching { f.work.conditionPhoto(listed.replace(".jpg", "0.jpg")) }
        assertEquals(OperationsProblem.Forbidden, (unlisted.exceptionOrNull() as OperationsException).problem)
    }
}
