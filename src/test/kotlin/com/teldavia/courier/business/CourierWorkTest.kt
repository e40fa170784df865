/*
 * Exercises the courier work repository one feature per test: home snapshot cache, hubs, ledger
 * paging, shift start and end, closing uploads, deposits and condition records. Every test runs
 * through WorkFixture against a StubServer seeded with known data. Results are read from the
 * repository's state flow after calls such as refresh, loadHistory or endShift. Several tests fail
 * one server path with failNext to check what is kept for a retry, and queued uploads run
 * synchronously through the fixture's runWorkers.
 */
package com.teldavia.courier.business

import com.teldavia.courier.model.PhotoAngle
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import stub.server.SEED_JPEG
import stub.server.StubServer.Companion.COURIER_EMAIL
import stub.server.addLedgerRows

/** One test a job of the courier's work data, through CourierWorkContainer against the stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CourierWorkTest {
    private val f = WorkFixture()

    @After fun close() = f.close()

    @Test fun homeSnapshotIsCachedForTheNextStart() = runBlocking {
        f.work.refresh()
        val snapshot = f.work.state.value.snapshot!!
        // Expected values are the stub server's seeded data for the courier.
        assertEquals("PXB-204817", snapshot.bag!!.serial)
        assertEquals(82, snapshot.bag!!.battery)
        assertEquals(BigDecimal("31.25"), snapshot.available.amount)
        assertEquals(5, snapshot.earnings.size)
        assertEquals(2, snapshot.summary!!.shifts)
        // A new process reads snapshot.json while the server fails.
        CourierWorkContainer::class.java.getDeclaredField("repositories").apply { isAccessible = true }
            .let { (it.get(null) as MutableMap<*, *>).clear() }
        // After the container's map is cleared a new repository is built; with the details request
        // failing, initialize must return the snapshot saved on disk and mark it stale.
        f.server.failNext("/v1/operations/couriers/me/details", 503)
        f.work.initialize()
        assertEquals(snapshot, f.work.state.value.snapshot)
        assertTrue(f.work.state.value.stale)
    }

    @Test fun hubsSortNearestFirst() = runBlocking {
        f.work.loadHubs()
        // The test sorts by distanceKm from a point near the Riverside hub; the repository only
        // loads the list.
        val riverside = HubLocation(51.5055, -0.0754)
        assertEquals(listOf("Pixel Hub Riverside", "Pixel Hub Central", "Pixel Hub North"),
            f.work.state.value.hubs.sortedBy { it.distanceKm(riverside) }.map { it.name })
        // hubsCached false shows the list came from the server this time.
        assertFalse(f.work.state.value.hubsCached)
    }

    @Test fun ledgerPagesWhileThereIsMore() = runBlocking {
        // With 60 added rows the ledger holds 65 entries: the first page brings 50 with
        // moreHistory true, and the second load appends the remaining 15.
        f.server.addLedgerRows(COURIER_EMAIL, 60)
        f.work.loadHistory(reset = true)
        assertEquals(50, f.work.state.value.history.size)
        assertTrue(f.work.state.value.moreHistory)
        f.work.loadHistory()
        assertEquals(65, f.work.state.value.history.size)
        assertFalse(f.work.state.value.moreHistory)
        // The seeded payout row carries a negative amount, -60.00.
        assertEquals(BigDecimal("-60.00"), f.work.state.value.history.first { it.type == "payout" }.money.amount)
    }

    @Test fun startOfShiftPhotosUploadThenTheShiftStarts() {
        // The fixture uploads all four angles through InspectionUploadWorker before starting the
        // shift.
        val shift = f.startShift()
        val draft = f.work.state.value.draft!!
        assertEquals(shift, draft.completedShift)
        assertEquals(PhotoAngle.entries.toSet(), draft.uploaded.keys)
    }

    @Test fun endShiftWithClosingPhotos() = runBlocking {
        val shift = f.startShift()
        val draft = f.closingPhotos(shift)
        // A failed end leaves the end pending, to be retried.
        f.server.failNext("/v1/operations/shifts/$shift/end", 503)
        // The failed end keeps the shift id in pendingEnd; the second call succeeds, clears it and
        // leaves the snapshot without a shift.
        f.work.endShift(shift)
        assertEquals(shift, f.work.state.value.pendingEnd)
        f.work.endShift(shift)
        assertNull(f.work.state.value.pendingEnd)
        assertNull(f.work.state.value.snapshot!!.shift)
        // The end verification points at the closing draft with its four photos, still Pending.
        val end = f.work.closing.state.value.verifications.getValue(shift).end
        assertEquals(draft.id, end.inspectionId)
        assertEquals(InspectionStatus.Pending, end.status)
        assertEquals(4, end.photos.size)
    }

    @Test fun closingOfAnEndedShiftBlocksAStartUntilItsPhotosGoThrough() = runBlocking {
        val shift = f.startShift()
        // The server ends the shift, and only after refresh does closing list it as pending and
        // block a new start.
        f.server.endActiveShift(COURIER_EMAIL)
        f.work.refresh()
        val closing = f.work.closing
        closing.refresh()
        assertEquals(listOf(shift), closing.state.value.pending.map { it.id })
        assertTrue(closing.state.value.startBlocked)
        f.closingPhotos(shift)
        // The upload breaks off; ClosingUploadWorker carries the queued draft's photos.
        f.server.failNext("/v1/operations/shifts/$shift/end-inspection/uploads/sign", 503)
        // endShift breaks off at the sign step, so the draft stays queued for the worker.
        f.work.endShift(shift)
        assertTrue(closing.state.value.selected!!.queued)
        // The worker runs once runWorkers marks its constraints met; after that all four closing
        // photos are uploaded.
        ClosingUploadWorker.enqueue(f.app, f.accountId, shift)
        f.runWorkers()
        assertEquals(4, closing.state.value.selected!!.uploaded.size)
        // With the photos uploaded, endShift submits the closing and the start block lifts.
        f.work.endShift(shift)
        closing.refresh()
        assertEquals(ClosingRequirement.Submitted, closing.state.value.verifications.getValue(shift).closingRequirement)
        assertFalse(closing.state.value.startBlocked)
    }

    @Test fun depositLinkIsKeptWhileTheOrderIsOpen() = runBlocking {
        f.work.loadDeposits()
        val order = f.work.state.value.deposits!!.orders.single()
        // While the order is open, its checkout URL is the server origin followed by checkout and
        // the order id.
        assertEquals("${f.origin}checkout/${order.id}", order.checkoutUrl)
        f.server.markDepositPaid(order.id)
        f.work.loadDeposits()
        // Once the order is paid the link is dropped and the snapshot shows a deposit of 100.00.
        assertNull(f.work.state.value.deposits!!.orders.single().checkoutUrl)
        assertEquals(BigDecimal("100.00"), f.work.state.value.snapshot!!.deposit.amount)
    }

    @Test fun conditionRecordsAndTheirPhotos() = runBlocking {
        f.work.loadConditions()
        val record = f.work.state.value.conditions!!.single()
        assertEquals("issue", record.stage)
        // The fetched bytes must equal the seeded JPEG exactly.
        assertArrayEquals(SEED_JPEG, f.work.conditionPhoto(record.photos.first()))
    }
}
