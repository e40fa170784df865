/*
 * Runs as a background work job that asks the tracking repository to expire stored location data.
 */
package com.teldavia.courier.tracking

import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

import java.util.concurrent.CancellationException

class LocationRetentionWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result =
        try {
            val repository = PhoneTracking.repository(applicationContext)
            // A false result from expire() becomes a retry, so the job is run again later.
            if (repository.expire()) {
                Result.success()
            } else {
                Result.retry()
            }
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: Exception) {
            Result.retry()
        }
}
