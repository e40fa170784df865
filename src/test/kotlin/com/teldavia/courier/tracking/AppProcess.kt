package com.teldavia.courier.tracking

import android.app.Application
import android.os.Looper
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.teldavia.courier.ui.AccountContainer
import org.robolectric.Shadows.shadowOf

/**
 * A fresh app process for each test: Robolectric keeps Kotlin objects across tests, so the
 * container's and PhoneTracking's instances (built against an earlier stand-in) are dropped.
 */
internal fun freshProcess(app: Application) {
    for (owner in listOf(AccountContainer::class.java, PhoneTracking::class.java)) {
        owner.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    PhoneTracking.mutableState.value = TrackingState()
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
}

/** Runs the main looper until [condition] holds (coroutines on Main resume there). */
internal fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1_000L
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Meets the network constraint of the unique work [name] once some is queued, and waits until all of it has finished. */
internal fun runWork(app: Application, name: String) {
    val work = WorkManager.getInstance(app)
    val pending = { work.getWorkInfosForUniqueWork(name).get().filterNot { it.state.isFinished } }
    waitFor { pending().isNotEmpty() }
    pending().forEach { WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
    waitFor { work.getWorkInfosForUniqueWork(name).get().all { it.state.isFinished } }
}
