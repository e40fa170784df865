/*
 * Uploads pending phone tracking data for one account as a WorkManager job. It restores the
 * account repository and flushes tracking only while that account is still the active profile.
 * Operations errors become WorkManager results, and a Forbidden error also stops tracking and
 * records an account problem.
 */
package com.teldavia.courier.tracking

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.teldavia.courier.business.OperationsException
import com.teldavia.courier.business.OperationsProblem
import com.teldavia.courier.ui.AccountContainer
import java.util.concurrent.CancellationException

class LocationUploadWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): ListenableWorker.Result {
        // Without an account id the job can never succeed, so it fails instead of retrying.
        val accountId = inputData.getString("account")
            ?: return ListenableWorker.Result.failure()
        val repository = AccountContainer.repository(applicationContext as Application)
        return try {
            // State is read only after restore, so the comparison below sees the restored profile.
            repository.restore()
            val activeAccountId = repository.state.value.profile?.id
            // Work for an account no longer active, including a null profile, ends as success so
            // it is not retried.
            if (activeAccountId != accountId) return ListenableWorker.Result.success()
            val tracking = PhoneTracking.repository(applicationContext)
            tracking.flush(accountId)
            ListenableWorker.Result.success()
        } catch (exception: CancellationException) {
            // Rethrown so the catch-all below does not turn cancellation into failure.
            throw exception
        } catch (exception: OperationsException) {
            // Forbidden is not in the retry set, so after stopping tracking it also ends as
            // failure.
            if (exception.problem == OperationsProblem.Forbidden) {
                PhoneTracking.stop(applicationContext)
                PhoneTracking.mutableState.value = PhoneTracking.mutableState.value.copy(
                    problem = TrackingProblem.Account,
                )
            }
            if (
                exception.problem in setOf(
                    OperationsProblem.Network,
                    OperationsProblem.Unavailable,
                    OperationsProblem.RateLimited,
                )
            ) {
                // These three problems are treated as transient.
                ListenableWorker.Result.retry()
            } else {
                ListenableWorker.Result.failure()
            }
        } catch (exception: Exception) {
            ListenableWorker.Result.failure()
        }
    }
}
