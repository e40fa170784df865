package com.teldavia.courier.push

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.teldavia.courier.R

/**
 * Shows whether push notifications are allowed, with a button to enable or
 * manage them. When the permission is missing it is requested once; after
 * that the button opens the system notification settings.
 */
@Composable
fun PushSettings(accountId: String) {
  val context = LocalContext.current
  val lifecycle = LocalLifecycleOwner.current.lifecycle
  // Read once when first composed; remember keeps the value across recompositions, so only the
  // callbacks below update it.
  var granted by remember { mutableStateOf(NativePush.allowed(context)) }
  // Refreshes the state once the permission dialog has been answered.
  val permission = rememberLauncherForActivityResult(
    ActivityResultContracts.RequestPermission(),
  ) { result ->
    if (result) NativePush.enable(context, accountId)
    // Reads the system state instead of using the dialog result, so the label matches what
    // NativePush.allowed reports.
    granted = NativePush.allowed(context)
  }
  // Keyed on the lifecycle, so a new owner gets the observer moved to it.
  DisposableEffect(lifecycle) {
    // Re-reads the state on resume, e.g. after returning from the system settings.
    val observer = LifecycleEventObserver { _, event ->
      if (event == Lifecycle.Event.ON_RESUME) {
        granted = NativePush.allowed(context)
        // ON_RESUME fires on every return to the foreground, so enqueue runs each time while
        // allowed.
        if (granted) NativePush.enqueue(context, accountId)
      }
    }
    lifecycle.addObserver(observer)
    // Removing the observer when this leaves the composition stops the lifecycle from calling into
    // state that is no longer shown.
    onDispose { lifecycle.removeObserver(observer) }
  }
  Column(
    modifier = Modifier.fillMaxWidth(),
    verticalArrangement = Arrangement.spacedBy(12.dp),
  ) {
    Text(stringResource(if (granted) R.string.push_allowed else R.string.push_hint))
    OutlinedButton(
      onClick = {
        when {
          granted -> context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
              .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
          )
          // Notifications are already enabled at system level, so no prompt is needed.
          NotificationManagerCompat.from(context).areNotificationsEnabled() -> {
            NativePush.enable(context, accountId)
            granted = NativePush.allowed(context)
          }
          // The runtime prompt exists only from API 33; older devices fall through to the settings
          // page.
          Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            !context
              .getSharedPreferences("native-push", Context.MODE_PRIVATE)
              .getBoolean("permission_asked", false) -> {
            // Recorded before the dialog is shown so the prompt is requested only once.
            context
              .getSharedPreferences("native-push", Context.MODE_PRIVATE)
              .edit { putBoolean("permission_asked", true) }
            // The answer arrives in the launcher callback above, not here.
            permission.launch(Manifest.permission.POST_NOTIFICATIONS)
          }
          else -> {
            // The prompt is no longer available: record the request and open
            // the system settings where notifications can be turned on.
            NativePush.enable(context, accountId)
            // granted is not set here; the ON_RESUME observer reads it again after returning from
            // settings.
            context.startActivity(
              Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName),
            )
          }
        }
      },
      modifier = Modifier.heightIn(min = 48.dp),
    ) {
      Text(stringResource(if (granted) R.string.push_manage else R.string.push_enable))
    }
  }
}
