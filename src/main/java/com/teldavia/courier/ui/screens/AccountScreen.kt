/*
 * Renders the courier account flow from one AccountState: a spinner while a session is restored, a
 * sign-in form when signed out, a profile card with reload, password-change and sign-out actions
 * when signed in, and a password form when the profile demands a change or the user opens one.
 * AccountScreen picks the view from the state's phase, profile and problem plus two saveable local
 * flags, and hands all work to its callbacks. LoginForm and PasswordForm check input locally, call
 * back only when it passes and no request is running, and clear secrets once busy drops after a
 * submit. PasswordField, AuthNotice, BusyIndicator and authFieldColors are the shared pieces they
 * build on.
 */
package com.teldavia.courier.ui.screens

import androidx.activity.compose.BackHandler
import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.autofill.ContentType
import androidx.compose.ui.platform.LocalAutofillManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentType
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import com.teldavia.courier.R
import com.teldavia.courier.auth.AccountPhase
import com.teldavia.courier.auth.AccountState
import com.teldavia.courier.auth.AuthProblem
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.take
import kotlin.text.trim

/**
 * Account screen: sign-in, profile details, password change and logout.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AccountScreen(
    state: AccountState,
    onLogin: (String, String) -> Unit,
    onLogout: () -> Unit,
    onReload: () -> Unit,
    onPasswordChanged: (String, String) -> Unit,
    onClose: () -> Unit,
    onSettings: () -> Unit,
    canReturnToWork: Boolean = false,
    canReturnToPreview: Boolean = true,
) {
    // Only SignedIn counts as signed in; Restoring, SignedOut and any other phase take the
    // non-signed-in paths below.
    val signedIn = state.phase == AccountPhase.SignedIn
    // A missing profile reads as no forced change, so a signed-in user with no profile sees the
    // profile card rather than the password form.
    val mustChangePassword = state.profile?.mustChangePassword == true
    // State deliberately survives process death.
    var changePassword by rememberSaveable { mutableStateOf(false) }
    var confirmLogout by rememberSaveable { mutableStateOf(false) }
    val problem = state.problem
    // May be null where autofill is unavailable, hence the safe call on every use.
    val autofill = LocalAutofillManager.current

    // Reruns only when the sign-in state or the problem changes, not on every recomposition.
    LaunchedEffect(signedIn, problem) {
        // Committing tells autofill that the entered credentials worked; it waits for a verified
        // session, so a cached profile does not trigger it.
        if (signedIn && state.verified) autofill?.commit()
        // PasswordChanged arrives through the problem slot as a success notice, and closing the
        // form here returns the user to the profile card.
        if (problem == AuthProblem.PasswordChanged) changePassword = false
        // On sign-out the saved flag is reset so a later sign-in does not reopen the password
        // form.
        if (!signedIn) changePassword = false
    }

    val returnToViewer = !signedIn && canReturnToPreview
    // Example: signed in, no forced change, password form open: returnToWork is true even when
    // canReturnToWork is false, so back only closes the form. With a forced change it is always
    // false, leaving sign-out as the only way off the form.
    val returnToWork = signedIn && !mustChangePassword &&
        (changePassword || canReturnToWork)
    // While enabled, this handler takes every back press; when busy the press does nothing at all.
    BackHandler(enabled = returnToViewer || returnToWork) {
        if (!state.busy) {
            // Closing the password form takes priority over leaving the screen.
            if (changePassword) changePassword = false
            else {
                // Cancelling ends any pending autofill session before the screen is left, so typed
                // values are not offered for saving.
                autofill?.cancel()
                onClose()
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        stringResource(
                            when {
                            // Checks run in order, so a signed-in user with a forced or requested
                            // change gets the change title although the phase is SignedIn.
                            signedIn && (mustChangePassword || changePassword) ->
                                R.string.auth_change_password
                            state.phase == AccountPhase.SignedOut -> R.string.auth_sign_in
                            else -> R.string.auth_account
                        }
                    )
                )
                    },
                navigationIcon = {
                    if (returnToViewer || returnToWork) {
                        // Mirrors the back handler, with the disabled state taking the place of
                        // its busy check.
                        IconButton(
                            enabled = !state.busy,
                            onClick = {
                                if (changePassword) changePassword = false
                                else {
                                    autofill?.cancel()
                                    onClose()
                                }
                            },
                        ) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                    }
                },
                actions = {
                    IconButton(enabled = !state.busy, onClick = onSettings) {
                        // Settings stays reachable in every phase but is disabled while a request
                        // runs.
                        Icon(Icons.Filled.Settings, null)
                    }
                },
            )
        },
    ) { pad ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(pad)
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Caps content at 480dp and left-aligns it inside the centred outer column, so wide
            // screens get a narrow form.
            Column(
                modifier = Modifier
                    .widthIn(max = 480.dp)
                    .fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(20.dp),
                horizontalAlignment = Alignment.Start,
            ) {

            // Order matters: Restoring is tested before signedIn, and the profile branch needs
            // both change flags false, so every other signed-in case falls to the password form.
            when {
                state.phase == AccountPhase.Restoring -> {
                    CircularProgressIndicator()
                    Text(stringResource(R.string.auth_restoring))
                }
                !signedIn -> {
                    Text(stringResource(R.string.auth_sign_in_hint))
                    state.problem?.let { AuthNotice(it) }
                    // The callback gets the trimmed email and the password; the outcome returns
                    // only through a new state.
                    LoginForm(busy = state.busy, onSubmit = onLogin)
                    Text(
                        stringResource(R.string.auth_privacy_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                !mustChangePassword && !changePassword -> {
                    state.problem?.let { AuthNotice(it) }
                    // An unverified profile is shown with a note that it comes from the cached
                    // copy.
                    if (!state.verified) {
                        Text(
                            stringResource(R.string.auth_cached_profile),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Card(modifier = Modifier.fillMaxWidth()) {
                        Column(
                            Modifier.padding(20.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp),
                            horizontalAlignment = Alignment.Start,
                        ) {
                            Text(
                                stringResource(R.string.auth_email),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // orEmpty shows a blank value rather than failing when the profile is
                            // null.
                            Text(
                                state.profile?.email.orEmpty(),
                                modifier = Modifier.testTag("account-email"),
                                style = MaterialTheme.typography.titleLarge,
                            )
                            HorizontalDivider(
                                Modifier.padding(vertical = 8.dp),
                            )
                            Text(
                                stringResource(R.string.auth_courier_id),
                                style = MaterialTheme.typography.labelLarge,
                            )
                            Text(
                                state.profile?.id.orEmpty(),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        }
                    }
                    // onReload takes no arguments; the refreshed profile or a problem comes back
                    // through the state.
                    Button(
                        onClick = onReload,
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .testTag("account-reload"),
                        enabled = !state.busy,
                    ) {
                        // While busy the label gives way to the spinner and please-wait text, and
                        // the button is disabled.
                        if (state.busy) BusyIndicator() else Text(
                            stringResource(R.string.auth_refresh_profile),
                        )
                    }
                    // Only sets the local flag; the branch switch happens on the next
                    // recomposition.
                    OutlinedButton(
                        onClick = { changePassword = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp),
                        enabled = !state.busy,
                        colors = ButtonDefaults.outlinedButtonColors(
                            contentColor = MaterialTheme.colorScheme.onSurface,
                        ),
                    ) {
                        Text(stringResource(R.string.auth_change_password))
                    }
                    // Opens the confirmation dialog instead of signing out directly.
                    TextButton(
                        onClick = { confirmLogout = true },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .testTag("account-logout"),
                        enabled = !state.busy,
                        colors = ButtonDefaults.textButtonColors(
                            contentColor = MaterialTheme.colorScheme.error,
                        ),
                    ) {
                        Text(stringResource(R.string.auth_sign_out))
                    }
                }
                else -> {
                    // The lead text tells a forced change from a voluntary one; the form below is
                    // the same in both cases.
                    Text(
                        stringResource(
                            if (mustChangePassword) R.string.auth_temporary_password
                            else R.string.auth_password_hint,
                        ),
                    )
                    state.problem?.let { AuthNotice(it) }
                        // Its fields live in plain remember state, so they are dropped whenever
                        // this branch leaves composition.
                        PasswordForm(busy = state.busy, onSubmit = onPasswordChanged)
                    // A forced password change still allows signing out.
                    if (mustChangePassword) {
                        // The only sign-out path in the forced case, since the back handler and
                        // arrow are off there.
                        TextButton(
                            onClick = { confirmLogout = true },
                            enabled = !state.busy,
                            colors = ButtonDefaults.textButtonColors(
                                contentColor = MaterialTheme.colorScheme.error,
                            ),
                        ) {
                            Text(stringResource(R.string.auth_sign_out))
                        }
                    }
                    }
            }
}
    }
}

    // Drawn outside the Scaffold so it overlays whichever branch is showing; the saved flag keeps
    // it open across recreation.
    if (confirmLogout) {
        // Dismissing by tapping outside or pressing back only clears the flag; sign-out runs
        // solely from the confirm button, which also cancels autofill before calling onLogout.
        AlertDialog(
            onDismissRequest = { confirmLogout = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        confirmLogout = false
                        autofill?.cancel()
                        onLogout()
                    },
                    modifier = Modifier.testTag("account-confirm-logout"),
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.error,
                    ),
                ) { Text(stringResource(R.string.auth_sign_out)) }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmLogout = false },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = MaterialTheme.colorScheme.onSurface,
                    ),
                ) {
                    Text(stringResource(R.string.auth_cancel))
                }
            },
            title = { Text(stringResource(R.string.auth_sign_out)) },
            text = { Text(stringResource(R.string.auth_logout_hint)) },
        )
    }
}

/**
 * Holds the email and password, checks the email shape and a non-empty password on submit, and
 * passes the trimmed email and the password to onSubmit. The email survives recreation through
 * rememberSaveable while the password lives only in plain remember.
 */
@Composable
private fun LoginForm(
    busy: Boolean,
    onSubmit: (String, String) -> Unit,
) {
    var email by rememberSaveable { mutableStateOf("") }
    // The password is never restored into saved instance state. On rotation the
    // user retypes it; process death reveals an intentionally blank form.
    var password by remember { mutableStateOf("") }
    // Set by submit; drives both the field's error outline and the InvalidRequest notice, and is
    // also set by an empty password.
    var emailInvalid by remember { mutableStateOf(false) }
    // Marks that this form started the current busy period, so the password is cleared only after
    // its own request.
    var submitted by remember { mutableStateOf(false) }
    // Clear the password once a submitted request has finished.
    LaunchedEffect(busy) {
        // The clear relies on busy turning true and then false after each submit, because the
        // effect runs only when busy changes.
        if (!busy && submitted) {
            password = ""
            submitted = false
        }
    }
    val focusManager = LocalFocusManager.current
    val submit = {
        emailInvalid = !email.trim().matches(Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+")) ||
            password.isEmpty()
        if (!emailInvalid && !busy) {
            // The value is read at tap time and handed over once; the field itself is emptied by
            // the effect above.
            val secret = password
            submitted = true
            // Clearing focus hides the keyboard before the request starts.
            focusManager.clearFocus()
            onSubmit(email.trim(), secret)
        }
    }

    // Characters past 320 are dropped as they are typed.
    OutlinedTextField(
        value = email,
        onValueChange = { email = it.take(320) },
        modifier = Modifier
            .fillMaxWidth()
            .testTag("auth-email")
            .semantics {
                // Tags the field for autofill as both a username and an email address.
                contentType = ContentType.Username + ContentType.EmailAddress
            },
        enabled = !busy,
        label = { Text(stringResource(R.string.auth_email)) },
        singleLine = true,
        isError = emailInvalid,
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Email,
            imeAction = ImeAction.Next,
        ),
        colors = authFieldColors(),
    )
    // The Done key on this field submits the form; input is capped at 256 characters.
    PasswordField(
        value = password,
        onValueChange = { password = it.take(256) },
        label = R.string.auth_password,
        tag = "auth-password",
        busy = busy,
        onDone = submit,
    )
    // Local validation failures reuse the InvalidRequest notice text.
    if (emailInvalid) AuthNotice(AuthProblem.InvalidRequest)
    Button(
        onClick = submit,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag("auth-submit"),
        enabled = !busy,
    ) {
        if (busy) BusyIndicator() else Text(stringResource(R.string.auth_sign_in))
    }
}

/**
 * Keeps current, new and confirmation values in plain remember state, so they are lost on
 * recreation, and calls onSubmit with the current and new password only after the local checks
 * pass.
 */
@Composable
private fun PasswordForm(
    busy: Boolean,
    onSubmit: (String, String) -> Unit,
) {
    var current by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }
    var passwordInvalid by remember { mutableStateOf(false) }
    // Marks that this form started the current busy period, so fields are wiped only after its own
    // request.
    var submitted by remember { mutableStateOf(false) }
    // Clear all fields once a submitted request has finished.
    LaunchedEffect(busy) {
        // Wipes all three fields once busy drops after this form's submit; like the sign-in form,
        // it needs busy to go true and then false.
        if (!busy && submitted) {
            current = ""
            password = ""
            confirm = ""
            submitted = false
        }
    }
    val focusManager = LocalFocusManager.current
    // Example: 12 characters of 3-byte UTF-8 make 36 bytes and pass, while 128 two-byte characters
    // fit the field's 128-character cap but encode to 256 bytes and fail; 11 characters fail
    // whatever their bytes. A mismatch or an empty current password also fails.
    val submit = {
        passwordInvalid = current.isEmpty() ||
            password.length < 12 ||
            password.toByteArray(Charsets.UTF_8).size > 128 ||
            password != confirm
        if (!passwordInvalid && !busy) {
            // Values are passed in the order current, then new.
            val oldSecret = current
            val newSecret = password
            submitted = true
            focusManager.clearFocus()
            onSubmit(oldSecret, newSecret)
        }
    }

    // The current password is capped at 256 characters, while the new and confirmation fields stop
    // at 128.
    PasswordField(
        value = current,
        onValueChange = { current = it.take(256) },
        label = R.string.auth_current_password,
        tag = "auth-current-password",
        busy = busy,
        onDone = {},
        next = true,
    )
    // fresh marks the field as a new password for autofill; with next set the key moves focus
    // instead of Done, so the empty onDone is not reached from it.
    PasswordField(
        value = password,
        onValueChange = { password = it.take(128) },
        label = R.string.auth_new_password,
        tag = "auth-new-password",
        busy = busy,
        onDone = {},
        next = true,
        fresh = true,
    )
    // Only this last field submits from the keyboard.
    PasswordField(
        value = confirm,
        onValueChange = { confirm = it.take(128) },
        label = R.string.auth_confirm_password,
        tag = "auth-confirm-password",
        busy = busy,
        onDone = submit,
        fresh = true,
    )
    Text(
        stringResource(R.string.auth_password_hint),
        style = MaterialTheme.typography.bodySmall,
    )
    // Shown after a failed submit and announced politely to screen readers.
    if (passwordInvalid) {
        Text(
            stringResource(R.string.auth_password_invalid),
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.semantics {
                liveRegion = LiveRegionMode.Polite
            },
        )
    }
    Button(
        onClick = submit,
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .testTag("auth-password-submit"),
        enabled = !busy,
    ) {
        if (busy) BusyIndicator() else Text(stringResource(R.string.auth_save_password))
    }
}

/**
 * Single-line password input, masked unless the eye toggle is on, with its autofill type and
 * keyboard action chosen by the two flags.
 */
@Composable
private fun PasswordField(
    value: String,
    onValueChange: (String) -> Unit,
    @StringRes label: Int,
    tag: String,
    busy: Boolean,
    onDone: () -> Unit,
    next: Boolean = false,
    fresh: Boolean = false,
) {
    // Each field keeps its own toggle, reset to hidden whenever the field leaves composition.
    var visible by remember { mutableStateOf(false) }
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag)
            .semantics {
                // NewPassword marks the field for a new password, Password for a stored one to be
                // filled.
                contentType = if (fresh) {
                    ContentType.NewPassword
                } else {
                    ContentType.Password
                }
            },
        enabled = !busy,
        label = { Text(stringResource(label)) },
        singleLine = true,
        visualTransformation = if (visible) {
            VisualTransformation.None
        } else {
            PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Password,
            imeAction = if (next) ImeAction.Next else ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(onDone = {
            onDone()
        }),
        trailingIcon = {
            IconButton(onClick = { visible = !visible }) {
                // The icon and its description name the action a tap will take: hide when shown,
                // show when hidden.
                Icon(
                    if (visible) Icons.Filled.VisibilityOff else Icons.Filled.Visibility,
                    contentDescription = stringResource(
                        if (visible) R.string.auth_hide_password
                        else R.string.auth_show_password,
                    ),
                )
            }
        },
        colors = authFieldColors(),
    )
}

/**
 * Shared field colours: tertiary marks the cursor, focused border and focused label.
 */
@Composable
private fun authFieldColors() = OutlinedTextFieldDefaults.colors(
    cursorColor = MaterialTheme.colorScheme.tertiary,
    focusedBorderColor = MaterialTheme.colorScheme.tertiary,
    unfocusedBorderColor = MaterialTheme.colorScheme.onSurfaceVariant,
    focusedLabelColor = MaterialTheme.colorScheme.tertiary,
)

/**
 * Button content while busy; onPrimary matches filled button text, and the fixed-width Spacer only
 * separates items laid out in a row such as a button's content.
 */
@Composable
private fun BusyIndicator() {
    CircularProgressIndicator(
        modifier = Modifier.size(24.dp),
        strokeWidth = 2.dp,
        color = MaterialTheme.colorScheme.onPrimary,
    )
    Spacer(Modifier.width(12.dp))
    Text(stringResource(R.string.auth_please_wait))
}

/**
 * Maps each problem to its message; as a when expression with no else, it must cover every
 * AuthProblem, so a new value needs a string here.
 */
@Composable
private fun AuthNotice(problem: AuthProblem) {
    val text = when (problem) {
        AuthProblem.InvalidCredentials -> R.string.auth_invalid_credentials
        AuthProblem.Expired -> R.string.auth_expired
        AuthProblem.Disabled -> R.string.auth_disabled
        AuthProblem.Unavailable -> R.string.auth_unavailable
        AuthProblem.Network -> R.string.auth_network
        AuthProblem.RateLimited -> R.string.auth_rate_limit
        AuthProblem.InvalidRequest -> R.string.auth_invalid_request
        AuthProblem.Storage -> R.string.auth_storage
        AuthProblem.RefreshUncertain -> R.string.auth_refresh_uncertain
        AuthProblem.LogoutUnconfirmed -> R.string.auth_logout_unconfirmed
        AuthProblem.PasswordChanged -> R.string.auth_password_changed
    }
    // Tagged for tests and announced as a polite live region whenever it appears.
    Text(
        stringResource(text),
        modifier = Modifier
            .testTag("auth-notice")
            .semantics { liveRegion = LiveRegionMode.Polite },
        color = if (problem == AuthProblem.PasswordChanged) {
            // PasswordChanged is a success message, so it takes the normal text colour instead of
            // the error colour.
            MaterialTheme.colorScheme.onSurface
        } else {
            MaterialTheme.colorScheme.error
        },
        style = MaterialTheme.typography.bodyMedium,
    )
}
