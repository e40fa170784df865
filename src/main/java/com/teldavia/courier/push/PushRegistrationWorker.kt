/*
 * Runs as a WorkManager coroutine job that registers this device for push delivery on behalf of
 * the one account passed in its input data. It returns success early when native push is not
 * configured or allowed, or when the restored repository's signed-in profile no longer matches
 * that account. Otherwise it initializes Firebase, then waits for messaging registration and for
 * the installation ID, each limited to 20 seconds, and sends the ID through an authorized HTTP
 * call. Timeouts, transient operation problems and unexpected exceptions retry, while other
 * operation problems fail.
 */
package com.teldavia.courier.push

import android.app.Application
import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.installations.FirebaseInstallations
import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.business.OperationsException
import com.teldavia.courier.business.OperationsProblem
import com.teldavia.courier.ui.AccountContainer
import java.util.concurrent.CancellationException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

class PushRegistrationWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // Without an account key the job can never succeed, so it fails instead of retrying.
        val account = inputData.getString(AccountKey) ?: return Result.failure()
        if (!NativePush.configured(applicationContext) || !NativePush.allowed(applicationContext)) {
            return Result.success()
        }
        return try {
            val repository = AccountContainer.repository(applicationContext as Application)
            repository.restore()
            // Success rather than failure, because a sign-out or account switch since scheduling
            // makes the job obsolete, not broken.
            if (repository.state.value.profile?.id != account) {
                return Result.success()
            }
            if (FirebaseApp.initializeApp(applicationContext) == null) return Result.failure()
            withTimeout(20_000) {
                // Bridges the Firebase task to a coroutine; the isActive checks stop a late
                // callback from resuming after the timeout has cancelled the wait.
                suspendCancellableCoroutine<Unit> { continuation ->
                    FirebaseMessaging.getInstance().register()
                        .addOnSuccessListener { if (continuation.isActive) continuation.resume(Unit) }
                        .addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
                }
            }
            val fid = withTimeout(20_000) {
                suspendCancellableCoroutine<String> { continuation ->
                    FirebaseInstallations.getInstance().id
                        .addOnSuccessListener { if (continuation.isActive) continuation.resume(it) }
                        .addOnFailureListener { if (continuation.isActive) continuation.resumeWithException(it) }
                }
            }
            repository.authorized(account) {
                HttpOperationsApi().registerPush(it, NativePush.installation(applicationContext), fid)
            }
            Result.success()
        } catch (error: TimeoutCancellationException) {
            // TimeoutCancellationException is a CancellationException, so this clause must come
            // before the next one for a timeout to retry rather than be rethrown.
            Result.retry()
        } catch (error: CancellationException) {
            // Cancellation other than a timeout must propagate.
            throw error
        } catch (error: OperationsException) {
            if (error.problem in setOf(
                    OperationsProblem.Network,
                    OperationsProblem.Unavailable,
                    OperationsProblem.RateLimited,
                )
            ) Result.retry() else Result.failure()
        } catch (error: Exception) {
            Result.retry()
        }
    }

    private companion object { const val AccountKey = "account" }
}
