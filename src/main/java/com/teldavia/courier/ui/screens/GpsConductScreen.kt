/*
 * Shows the GPS conduct rules for one account and version in a full-screen dialog. When acceptance
 * is needed, it also shows an acceptance checkbox and an agree button. The text is fetched through
 * the repository's authorized call inside a LaunchedEffect keyed on retryCount, so the retry
 * button reloads it just by bumping that counter. Accepting runs acceptConduct in a coroutine from
 * the composition scope and calls onAccepted only if that call succeeds. While a save is in
 * flight, the saving flag locks dismissal, the back button, the checkbox and the agree button.
 */
package com.teldavia.courier.ui.screens

import android.app.Application
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.teldavia.courier.R
import com.teldavia.courier.auth.AuthRepository
import com.teldavia.courier.business.HttpOperationsApi
import com.teldavia.courier.ui.AccountContainer
import java.util.concurrent.CancellationException
import kotlinx.coroutines.launch

/**
 * Affiche le texte des règles de conduite GPS en entier. Si `needsAcceptance`,
 * l'acceptation se fait via une case à cocher, proposée une fois le texte
 * chargé ; sinon (`needsAcceptance = false`) l'écran est en lecture seule.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GpsConductScreen(
    accountId: String,
    version: String,
    needsAcceptance: Boolean,
    onClose: () -> Unit,
    onAccepted: () -> Unit,
) {
    // Every remembered value and the load effect below live inside this key, so a new accountId or
    // version drops them all and starts a fresh load, and text or acceptance from the previous
    // pair is never shown.
    key(accountId, version) {
        val context = LocalContext.current
        // The repository is looked up once per key scope, from the application context rather than
        // the dialog's context.
        val repository = remember {
            AccountContainer.repository(context.applicationContext as Application)
        }
        val api = remember { HttpOperationsApi() }
        val scope = rememberCoroutineScope()

        var text by remember { mutableStateOf<String?>(null) }
        var saving by remember { mutableStateOf(false) }
        // retryCount is only a restart trigger for the LaunchedEffect; no other code reads its
        // value.
        var retryCount by remember { mutableIntStateOf(0) }
        var loadFailed by remember { mutableStateOf(false) }
        var accepted by remember { mutableStateOf(false) }
        var saveFailed by remember { mutableStateOf(false) }

        // Runs on first composition and again whenever retryCount changes, for example 0 to 1
        // after one retry tap; the previous run is cancelled first.
        LaunchedEffect(retryCount) {
            // Clearing the flag before the request makes the screen fall through to the spinner,
            // since text is still null after a failed load.
            loadFailed = false
            try {
                text = repository.authorized(accountId) { token -> api.conductText(token, version) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that leaving the screen or restarting the effect is
                // not shown as a load failure.
                throw e
            } catch (_: Exception) {
                // En cas d'échec, on l'affiche plutôt que de rester bloqué
                // sur le spinner.
                loadFailed = true
            }
        }

        // Plein écran, pas une boîte de dialogue flottante.
        Dialog(
            onDismissRequest = { if (!saving) onClose() },
            properties = DialogProperties(
                usePlatformDefaultWidth = false,
            ),
        ) {
            // Because usePlatformDefaultWidth is false, this surface covers the whole screen
            // rather than a dialog-sized window.
            Surface(Modifier.fillMaxSize()) {
                // Keeps the app bar and the bottom button out from under system bars and cutouts.
                Column(Modifier.safeDrawingPadding()) {
                    TopAppBar(
                        title = gpsConductTitle,
                        navigationIcon = {
                            IconButton(onClick = onClose, enabled = !saving) {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = stringResource(R.string.auth_back),
                                )
                            }
                        },
                    )
                    // weight(1f) gives this scrolling area all the height left after the app bar
                    // and the optional bottom button column, so the button stays pinned below a
                    // long text.
                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .fillMaxWidth()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(16.dp),
                    ) {
                        // Copying the delegated state into a local val lets the else branch use it
                        // as a non-null String.
                        val current = text
                        // loadFailed is checked first, so the error and retry button take
                        // priority; otherwise a null text means the load is still running.
                        when {
                            loadFailed -> {
                                Text(stringResource(R.string.gps_conduct_unavailable))
                                OutlinedButton(
                                    onClick = { retryCount++ },
                                    modifier = Modifier.heightIn(min = 48.dp),
                                ) { Text(stringResource(R.string.gps_refresh)) }
                            }

                            current == null -> CircularProgressIndicator()

                            else -> {
                                SelectionContainer {
                                    Text(current, style = MaterialTheme.typography.bodyLarge)
                                }

                                // In read-only mode only the text is shown, with no checkbox.
                                if (needsAcceptance) {
                                    Row(
                                        modifier = Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = 48.dp)
                                            .toggleable(
                                                value = accepted,
                                                enabled = !saving,
                                                role = Role.Checkbox,
                                                onValueChange = { accepted = it },
                                            ),
                                        verticalAlignment =
                                            androidx.compose.ui.Alignment.CenterVertically,
                                        horizontalArrangement = Arrangement.spacedBy(12.dp),
                                    ) {
                                        // La rangée entière porte le toggle : la
                                        // case à cocher n'a donc pas de
                                        // onCheckedChange.
                                        Checkbox(checked = accepted, onCheckedChange = null)
                                        Text(stringResource(R.string.gps_conduct_statement))
                                    }
                                }
                            }
                        }
                    }

                    // The bottom area appears only once text has loaded, so it stays hidden during
                    // loading and after a load failure.
                    if (needsAcceptance && text != null) {
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                        ) {
                            // The save error stays visible until the next save attempt clears it
                            // in the button's onClick.
                            if (saveFailed) {
                                Text(
                                    text = stringResource(R.string.gps_conduct_failed),
                                    color = androidx.compose.material3.MaterialTheme.colorScheme.error,
                                )
                            }
                            // The button is enabled only when the box is ticked and no save is
                            // running, which also blocks a second tap from launching a duplicate
                            // request.
                            WorkShiftButton(
                                onClick = {
                                    saving = true
                                    saveFailed = false
                                    scope.launch {
                                        try {
                                            repository.authorized(accountId) { token ->
                                                api.acceptConduct(token, version)
                                            }
                                            // Reached only if acceptConduct returned without
                                            // throwing; any exception skips onAccepted.
                                            onAccepted()
                                        } catch (e: CancellationException) {
                                            throw e
                                        } catch (_: Exception) {
                                            // On failure the screen stays open with the checkbox
                                            // still ticked, so the user can tap again to retry.
                                            saveFailed = true
                                        } finally {
                                            // finally resets saving on success, on failure and on
                                            // cancellation, so the controls never stay locked.
                                            saving = false
                                        }
                                    }
                                },
                                enabled = accepted && !saving,
                            ) {
                                Text(stringResource(R.string.gps_conduct_agree))
                            }
                        }
                    }
                }
            }
        }
    }
}
