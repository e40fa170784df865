/*
 * Runs one custody inspection upload in the background through WorkManager. enqueue packs the
 * account and custody ids into input data and schedules a unique job that waits for a network
 * connection. doWork later reads the ids back, restores the account repository, and uploads only
 * if the restored profile still matches the queued account. Network, availability and rate-limit
 * problems become retries with exponential backoff, and every other error fails the job for good.
 */
package com.teldavia.courier.business

import android.app.Application
import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.workDataOf
import com.teldavia.courier.ui.AccountContainer
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

class InspectionUploadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // A missing id means the input data is malformed, so the job fails instead of retrying.
        val accountId = inputData.getString("account") ?: return Result.failure()
        val custodyId = inputData.getString("custody") ?: return Result.failure()
        val application = applicationContext as Application
        return try {
            val account = AccountContainer.repository(application)
            account.restore()
            // Work queued for one account is dropped rather than uploaded under a different or
            // absent profile.
            if (account.state.value.profile?.id != accountId) return Result.failure()
            CourierWorkContainer.repository(application, accountId).upload(custodyId)
            Result.success()
        } catch (error: CancellationException) {
            throw error
        } catch (error: OperationsException) {
            // Retries start after 30 seconds and grow exponentially; any other problem ends the
            // job as failed.
            when (error.problem) {
                OperationsProblem.Network,
                OperationsProblem.Unavailable,
                OperationsProblem.RateLimited,
                -> Result.retry()
                else -> Result.failure()
            }
        } catch (_: Exception) {
            Result.failure()
        }
    }

    companion object {
        fun enqueue(
            context: Context,
            accountId: String,
            custodyId: String,
        ) {
            // The name is built from both ids, so with KEEP a second enqueue for the same pair is
            // ignored while the first is still pending or running.
            val uniqueName = "inspection:${uuid(accountId)}:${uuid(custodyId)}"
            val request = OneTimeWorkRequestBuilder<InspectionUploadWorker>()
                .setInputData(workDataOf("account" to accountId, "custody" to custodyId))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .addTag("account:${uuid(accountId)}")
                .build()
            WorkManager.getInstance(context)
                .enqueueUniqueWork(uniqueName, ExistingWorkPolicy.KEEP, request)
        }
    }
}
