/*
 * Keeps this device's push registration in step with the signed-in account and shows incoming push
 * notifications. Private shared preferences hold a generated installation id, the opt-in flag and
 * the last observed installation id. enable commits the flag and then calls enqueue, which
 * schedules a background registration job per account. show posts a notification on a chat or
 * bag-status channel only when a valid session exists, the payload gives a target for it and
 * notifications are allowed. Several members are synchronized on the object, so their preference
 * reads and writes do not interleave.
 */
package com.teldavia.courier.push

import android.Manifest.permission.POST_NOTIFICATIONS
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.teldavia.courier.MainActivity
import com.teldavia.courier.R
import com.teldavia.courier.auth.SecureSessionStore
import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.business.uuid
import java.util.UUID
import java.util.concurrent.TimeUnit

object NativePush {
    private const val CHANNEL = "bag_status"
    const val ACCOUNT_EXTRA = "notification_account"
    const val DESTINATION_EXTRA = "notification_destination"
    private fun prefs(context: Context) = context.getSharedPreferences("native-push", Context.MODE_PRIVATE)

    /**
     * Creates and saves a random UUID on the first call and returns the stored one after that;
     * check throws if the synchronous commit fails, so an unsaved id is never returned.
     */
    @Synchronized fun installation(context: Context): String {
        val existing = prefs(context).getString("installation", null)
        if (existing != null) return existing
        val generated = UUID.randomUUID().toString()
        check(prefs(context).edit().putString("installation", generated).commit())
        return generated
    }

    /**
     * True only when all four resource strings are non-blank; otherwise enqueue does nothing.
     */
    fun configured(context: Context): Boolean = context.getString(R.string.google_app_id).isNotBlank() &&
        context.getString(R.string.gcm_defaultSenderId).isNotBlank() &&
        context.getString(R.string.google_api_key).isNotBlank() &&
        context.getString(R.string.project_id).isNotBlank()

    /**
     * Needs both the opt-in saved by enable and the system-wide notification setting for this app.
     */
    fun allowed(context: Context): Boolean = prefs(context).getBoolean("enabled", false) && NotificationManagerCompat.from(context).areNotificationsEnabled()

    fun enable(context: Context, accountId: String) {
        // The job is enqueued only after the flag is committed, because enqueue reads it again
        // through allowed.
        if (prefs(context).edit().putBoolean("enabled", true).commit()) enqueue(context, accountId)
    }

    fun enqueue(context: Context, accountId: String) {
        if (!configured(context) || !allowed(context)) return
        // Runs only with a network connection and retries with exponential backoff that starts at
        // 30 seconds.
        val request = OneTimeWorkRequestBuilder<PushRegistrationWorker>()
            .setInputData(workDataOf("account" to accountId.uuid()))
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // REPLACE under a per-account name cancels any pending request for the same account, so
        // only the newest one runs.
        WorkManager.getInstance(context).enqueueUniqueWork("push-registration:$accountId", ExistingWorkPolicy.REPLACE, request)
    }

    @Synchronized fun registrationChanged(context: Context, fid: String): Boolean {
        val preferences = prefs(context)
        // Seeing the same id again returns false, so callers register once for each change.
        if (preferences.getString("observed-fid", null) == fid) return false
        return preferences.edit().putString("observed-fid", fid).commit()
    }

    @Synchronized fun clearNotifications(context: Context) = NotificationManagerCompat.from(context).cancelAll()

    /**
     * Unregistration is keyed by this device's installation id together with the given access
     * value.
     */
    suspend fun unregister(context: Context, access: String) = HttpOperationsApi().unregisterPush(access, installation(context))

    // Account id of a stored, still valid session; null when none or on any failure.
    internal fun ownAccount(context: Context): String? = runCatching {
        // Rejects a pending refresh, a required password change, or a current time at or past the
        // earlier expiry. For example, with refresh expiry 1000 and session expiry 900, any time
        // from 900 gives null.
        SecureSessionStore(context).read()?.takeUnless { it.refreshPending }?.pair?.takeUnless { it.profile.mustChangePassword || System.currentTimeMillis() >= minOf(it.refreshExpiresAt, it.sessionExpiresAt) }?.profile?.id
    }.getOrNull()

    @Synchronized fun show(context: Context, data: Map<String, String>) {
        val own = ownAccount(context) ?: return
        val target = pushTarget(data, own) ?: return
        if (!allowed(context)) return
        val channelId = if (target.chat) "courier_chat" else CHANNEL
        val manager = context.getSystemService(NotificationManager::class.java)!!
        // Creating a channel with an existing id only updates its name, so calling this for every
        // message is harmless.
        manager.createNotificationChannel(NotificationChannel(channelId, context.getString(if (target.chat) R.string.chat_push_channel else R.string.push_channel), NotificationManager.IMPORTANCE_DEFAULT))
        // The data URI differs per account and destination, so these intents do not match each
        // other even though they share request code 1.
        val intent = Intent(context, MainActivity::class.java).putExtra(ACCOUNT_EXTRA, own).putExtra(DESTINATION_EXTRA, if (target.chat) "chat" else "home").setData(Uri.parse("pixel-courier://notification/$own/${if (target.chat) "chat" else "home"}")).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val open = PendingIntent.getActivity(context, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
        val title = if (target.chat) R.string.chat_push_title else R.string.push_bag_title
        val body = if (target.chat) R.string.chat_push_body else R.string.push_bag_body
        val notification = NotificationCompat.Builder(context, channelId)
            .setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(title)).setContentText(context.getString(body))
            .setContentIntent(open).setAutoCancel(true).setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setTimeoutAfter(if (target.chat) TimeUnit.HOURS.toMillis(24) else TimeUnit.MINUTES.toMillis(5)).build()
        // On Android 13 and later, nothing is posted without the runtime permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) return
        // The id is the target id's hash, so a later message for the same target replaces the
        // earlier one; the chat tag keeps each account's chat notifications separate.
        if (target.chat) manager.notify("chat:$own", target.id.hashCode(), notification) else manager.notify(target.id.hashCode(), notification)
    }
}
