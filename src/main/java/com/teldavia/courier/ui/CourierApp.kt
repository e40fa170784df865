package com.teldavia.courier.ui

import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.systemBars
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.booleanResource
import androidx.compose.ui.res.stringResource
import androidx.core.view.WindowCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.runtime.saveable.rememberSaveable
import com.teldavia.courier.R
import com.teldavia.courier.auth.AccountPhase
import com.teldavia.courier.model.AppTab
import com.teldavia.courier.model.CourierAction
import com.teldavia.courier.model.CourierMessage
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.PhotoAngle
import com.teldavia.courier.model.ThemeMode
import com.teldavia.courier.ui.screens.AccountScreen
import com.teldavia.courier.ui.screens.CameraScreen
import com.teldavia.courier.ui.screens.CourierWorkScreen
import com.teldavia.courier.ui.screens.DashboardScreen
import com.teldavia.courier.ui.screens.EarningsScreen
import com.teldavia.courier.ui.screens.InspectionScreen
import com.teldavia.courier.ui.screens.PhotoReviewScreen
import com.teldavia.courier.ui.screens.SettingsScreen
import com.teldavia.courier.ui.theme.PixelCourierTheme
import java.io.File

/**
 * Stateful entry point that picks one screen: the account settings overlay, the signed-in work
 * screen, the signed-out preview, or the account screen, checked in that order.
 */
@Composable
fun CourierApp(
    notificationAccount: String? = null,
    notificationOpen: Int = 0,
    depositReturn: Int = 0,
    notificationChat: Boolean = false,
) {
    val preview = booleanResource(R.bool.courier_preview)
    val viewModel = viewModel<CourierViewModel>()
    val state by viewModel.state.collectAsStateWithLifecycle()
    val auth = viewModel<AuthViewModel>()
    val account by auth.state.collectAsStateWithLifecycle()
    var showAuth by rememberSaveable { mutableStateOf(false) }
    var showAccountSettings by rememberSaveable { mutableStateOf(false) }
    // A sign-out with no problem leaves showAuth as it is, so a preview build can stay on the
    // preview app.
    LaunchedEffect(account.phase) {
        if (account.phase == AccountPhase.SignedIn) showAuth = false
        if (account.phase == AccountPhase.SignedOut && account.problem != null) showAuth = true
    }
    // Keyed on notificationOpen too, so each new open for the signed-in profile closes any auth or
    // settings overlay again, even when the account is unchanged.
    LaunchedEffect(notificationAccount, notificationOpen, account.profile?.id) {
        if (notificationAccount != null && account.profile?.id == notificationAccount) {
            showAuth = false
            showAccountSettings = false
        }
    }
    // Also re-runs when the phase changes, so a deposit return while signed out asks for sign-in
    // and a later sign-in hides it. Zero means no deposit return and leaves both flags alone.
    LaunchedEffect(depositReturn, account.phase) {
        if (depositReturn > 0) {
            showAuth = account.phase == AccountPhase.SignedOut
            showAccountSettings = false
        }
    }
    val darkTheme = when (state.themeMode) {
        ThemeMode.System -> isSystemInDarkTheme()
        ThemeMode.Light -> false
        ThemeMode.Dark -> true
    }

    val activity = LocalActivity.current
    val view = LocalView.current

    // Runs after every successful composition. Light system-bar icons are requested only when the
    // dark theme is off. Nothing happens without an activity window.
    SideEffect {
        activity?.window?.let {
            val controller = WindowCompat.getInsetsController(it, view)
            controller.isAppearanceLightStatusBars = !darkTheme
            controller.isAppearanceLightNavigationBars = !darkTheme
        }
    }

    PixelCourierTheme(darkTheme = darkTheme) {
        // Checked first, so it covers even a signed-in work screen. Back closes it before any
        // inner handler.
        if (showAccountSettings) {
            BackHandler { showAccountSettings = false }
            Surface {
                Column(
                    Modifier.fillMaxSize().padding(WindowInsets.systemBars.asPaddingValues()),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    TextButton(
                        { showAccountSettings = false },
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                    ) { Text("Done") }
                    SettingsScreen(state, onThemeChanged = viewModel::setTheme, previewAccount = false, showTitle = true)
                }
            }
        } else if (account.phase == AccountPhase.SignedIn && account.profile?.mustChangePassword == false && !showAuth) {
            // Keying on the profile id drops all remembered work-screen state when a different
            // account signs in.
            key(account.profile?.id) {
                // Cannot fail, because the branch condition already required a non-null profile.
                val profile = checkNotNull(account.profile)
                CourierWorkScreen(
                    accountId = profile.id,
                    appearance = state,
                    onTheme = viewModel::setTheme,
                    onAccount = { showAuth = true },
                    notificationOpen = if (notificationAccount == profile.id) notificationOpen + 1 else 0,
                    depositReturn = depositReturn,
                    notificationChat = notificationChat,
                )
            }
        } else if (account.phase == AccountPhase.SignedOut && !showAuth && preview) {
            // Signed-out preview builds get the stateless app. Sign-in from settings sets
            // showAuth, which leaves this branch.
            CourierApp(
                state = state,
                onAction = viewModel::dispatch,
                onCaptureStarted = viewModel::captureStarted,
                onCaptureFailed = viewModel::captureFailed,
                onPhotoSaved = viewModel::savePhoto,
                onThemeChanged = viewModel::setTheme,
                onSignIn = { showAuth = true },
            )
        } else {
            AccountScreen(
                state = account,
                onLogin = auth::login,
                onLogout = auth::logout,
                onReload = auth::reload,
                onPasswordChanged = auth::changePassword,
                onClose = { showAuth = false },
                onSettings = { showAccountSettings = true },
                canReturnToWork = account.phase == AccountPhase.SignedIn,
                canReturnToPreview = preview,
            )
        }
    }
}

/**
 * Stateless app. Each early return below sets a priority: loading, then camera, then photo review,
 * then inspection, then the tabbed scaffold.
 */
@Composable
fun CourierApp(
    state: CourierUiState,
    onAction: (CourierAction) -> Unit,
    onCaptureStarted: () -> Unit = {},
    onCaptureFailed: () -> Unit = {},
    onPhotoSaved: (PhotoAngle, File) -> Unit = { _, _ -> },
    onThemeChanged: (ThemeMode) -> Unit = {},
    onSignIn: () -> Unit = {},
) {
    // While loading, even a pending message dialog is not shown.
    if (state.loading) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
        return
    }
    // No return here, so the dialog is drawn over whichever screen follows, including the camera.
    state.message?.let { message ->
        AlertDialog(
            onDismissRequest = { onAction(CourierAction.DismissMessage) },
            confirmButton = {
                TextButton(
                    { onAction(CourierAction.DismissMessage) },
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface),
                ) { Text("OK") }
            },
            title = { Text(stringResource(R.string.app_name)) },
            text = {
                Text(
                    stringResource(
                        when (message) {
                            CourierMessage.StorageError -> R.string.photo_save_error
                            CourierMessage.DamagedPhotos -> R.string.photo_recovery_error
                            CourierMessage.ServerUnavailable -> R.string.server_unavailable
                        }
                    )
                )
            },
        )
    }
    state.cameraAngle?.let { angle ->
        CameraScreen(
            angle = angle,
            busy = state.busy,
            completedCount = state.capturedPhotos.size,
            sequential = state.captureSequence,
            onClose = { onAction(CourierAction.CloseCamera) },
            onCaptureStarted = onCaptureStarted,
            onCaptureFailed = onCaptureFailed,
            onPhotoSaved = { onPhotoSaved(angle, it) },
        )
        return
    }
    if (state.reviewAngle != null) {
        PhotoReviewScreen(state, onAction)
        return
    }
    if (state.inspectionOpen) {
        InspectionScreen(state, onAction)
        return
    }

    // Back from any other tab goes Home. On Home the handler is off and back goes to the system.
    BackHandler(enabled = state.selectedTab != AppTab.Home) { onAction(CourierAction.SelectTab(AppTab.Home)) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (state.selectedTab == AppTab.Settings) R.string.nav_settings else R.string.app_name)) },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        },
        bottomBar = {
            NavigationBar {
                // Enum order sets the order of the bar items. The "nav-<name>" tags change if a
                // tab is renamed.
                AppTab.entries.forEach { tab ->
                    NavigationBarItem(
                        selected = state.selectedTab == tab,
                        onClick = { onAction(CourierAction.SelectTab(tab)) },
                        icon = { Icon(tab.icon, null) },
                        label = { Text(stringResource(tab.labelRes)) },
                        modifier = Modifier.testTag("nav-${tab.name}"),
                    )
                }
            }
        },
    ) { padding ->
        when (state.selectedTab) {
            AppTab.Home -> DashboardScreen(state, onAction, Modifier.padding(padding))
            AppTab.Earnings -> EarningsScreen(state, Modifier.padding(padding))
            AppTab.Settings -> SettingsScreen(state, Modifier.padding(padding), onThemeChanged, onSignIn)
        }
    }
}

/**
 * Exhaustive over AppTab, so a new tab fails to compile until it has a label and an icon.
 */
private val AppTab.labelRes: Int
    get() = when (this) {
        AppTab.Home -> R.string.nav_home
        AppTab.Earnings -> R.string.nav_earnings
        AppTab.Settings -> R.string.nav_settings
    }

private val AppTab.icon: ImageVector
    get() = when (this) {
        AppTab.Home -> Icons.Filled.Home
        AppTab.Earnings -> Icons.Filled.Paid
        AppTab.Settings -> Icons.Filled.Settings
    }
