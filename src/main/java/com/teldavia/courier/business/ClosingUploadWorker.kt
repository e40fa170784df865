/*
 * Uploads one shift's closing for one account as background work. enqueue packs both ids into the
 * input data and schedules unique work named after the pair, so a second enqueue for the same pair
 * is ignored while the first is unfinished. doWork reads the ids back, restores the account
 * repository and checks that the stored profile still matches the account, then calls the closing
 * upload. Network, unavailable and rate-limited errors ask for a retry with exponential backoff
 * starting at 30 seconds. Any other error, missing input or an account mismatch ends in failure.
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

class ClosingUploadWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        val account = inputData.getString("account") ?: return Result.failure()
        val shift = inputData.getString("shift") ?: return Result.failure()
        return try {
            val application = applicationContext as Application
            val repository = AccountContainer.repository(application)
            repository.restore()
            val identity = repository.state.value.profile
            // Fails for good when the restored profile is absent or belongs to another account, so
            // work queued before an account switch uploads nothing.
            if (identity?.id != account) return Result.failure()
            CourierWorkContainer.repository(application, account).closing.upload(shift)
            Result.success()
        } catch (error: CancellationException) {
            // Rethrown so that stopping the worker cancels it rather than being recorded as a
            // failure.
            throw error
        } catch (error: OperationsException) {
            if (error.problem in setOf(OperationsProblem.Network, OperationsProblem.Unavailable, OperationsProblem.RateLimited)) Result.retry()
            else Result.failure()
        } catch (_: Exception) {
            Result.failure()
        }
    }

    companion object {
        fun name(account: String, shift: String) = "closing:${uuid(account)}:${uuid(shift)}"

        fun enqueue(context: Context, account: String, shift: String) {
            val request = OneTimeWorkRequestBuilder<ClosingUploadWorker>()
                .setInputData(workDataOf("account" to account, "shift" to shift))
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build(),
                )
                .setBackoffCriteria(
                    BackoffPolicy.EXPONENTIAL,
                    30,
                    TimeUnit.SECONDS,
                )
                .addTag("account:${uuid(account)}")
                .build()
            WorkManager.getInstance(context).enqueueUniqueWork(
                name(account, shift),
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
