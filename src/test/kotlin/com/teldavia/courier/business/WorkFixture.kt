package com.teldavia.courier.business

import android.app.Application
import android.graphics.Bitmap
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldavia.courier.model.PhotoAngle
import com.teldavia.courier.ui.AccountContainer
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import stub.server.StubServer

/**
 * The seeded courier signed in through the app's AccountContainer against a fresh StubServer, and
 * the courier work repository as CourierWorkContainer builds it. close() stops the server.
 */
class WorkFixture : AutoCloseable {
    val server = StubServer()
    val origin: String = server.start().also { System.setProperty("courier.server", it) }
    val app: Application = RuntimeEnvironment.getApplication()
    val accountId = server.accountId(StubServer.COURIER_EMAIL)
    val photo = File(app.cacheDir, "bag.jpg").apply {
        outputStream().use { Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
    }

    init {
        // The containers keep one instance per process; each test is a fresh process against its own server.
        listOf(AccountContainer::class.java to "instance", CourierWorkContainer::class.java to "repositories").forEach { (type, name) ->
            val field = type.getDeclaredField(name).apply { isAccessible = true }
            (field.get(null) as? MutableMap<*, *>)?.clear() ?: field.set(null, null)
        }
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        runBlocking { AccountContainer.repository(app).login(StubServer.COURIER_EMAIL, StubServer.COURIER_PASSWORD) }
        assertEquals(accountId, AccountContainer.repository(app).state.value.profile?.id)
    }

    val work: CourierBusinessRepository get() = CourierWorkContainer.repository(app, accountId)

    /** Runs the account's enqueued uploads as WorkManager would once the network is there. */
    fun runWorkers() {
        val manager = WorkManager.getInstance(app)
        manager.getWorkInfosByTag("account:$accountId").get().filter { !it.state.isFinished }.forEach { info ->
            WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info.id)
            val until = System.currentTimeMillis() + 30_000
            while (manager.getWorkInfoById(info.id).get()!!.state.isFinished.not() && System.currentTimeMillis() < until) Thread.sleep(20)
            assertEquals(WorkInfo.State.SUCCEEDED, manager.getWorkInfoById(info.id).get()!!.state)
        }
    }

    /** Start-of-shift photos through InspectionUploadWorker, then the shift start; returns the shift id. */
    fun startShift(): String = runBlocking {
        work.prepareInspection()
        PhotoAngle.entries.forEach { work.savePhoto(it, photo) }
        work.queuePhotos()
        InspectionUploadWorker.enqueue(app, accountId, work.state.value.draft!!.custodyId)
        runWorkers()
        work.startShift()
        work.state.value.snapshot!!.shift!!.id
    }

    /** A closing draft for the shift with its four photos. */
    fun closingPhotos(shift: String, closing: ClosingInspectionRepository = work.closing) = runBlocking {
        closing.prepare(shift)
        PhotoAngle.entries.forEach { closing.savePhoto(shift, it, photo) }
        closing.state.value.selected!!
    }

    override fun close() {
        WorkManagerTestInitHelper.closeWorkDatabase()
        server.stop()
        System.clearProperty("courier.server")
    }
}
