/*
 * Builds the settings screen as a list of preference rows for account, language, theme and
 * optional extras, with radio-choice dialogs for language and theme. CourierSettings wraps
 * SettingsScreen for a known account: it hides the preview sign-in card and turns the devices and
 * notifications rows into a bottom sheet that shows the chosen detail. SettingsScreen tracks which
 * dialog is open in saveable state. A theme choice goes back to the caller through onThemeChanged,
 * while a language choice is applied directly as the AppCompat application locales. ChoiceDialog
 * shows key/label pairs and reports the key the user picks.
 */
package com.teldavia.courier.ui.screens

import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Assignment
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.Button
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.os.LocaleListCompat
import com.teldavia.courier.R
import com.teldavia.courier.auth.CourierSession
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.ThemeMode
import com.teldavia.courier.push.NativePush
import com.teldavia.courier.push.PushSettings

/**
 * Settings entry point for a signed-in account; the detail sheet it opens is drawn after
 * SettingsScreen, so it layers over the list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourierSettings(
    accountId: String,
    appearance: CourierUiState,
    onTheme: (ThemeMode) -> Unit,
    onAccount: () -> Unit,
    sessions: suspend () -> List<CourierSession>,
    modifier: Modifier,
    onSurvey: (() -> Unit)? = null,
    onDocuments: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // The open detail is remembered per accountId, so a change of account resets it to null and
    // closes any open sheet; rememberSaveable keeps it across configuration changes.
    val detail = rememberSaveable(accountId) { mutableStateOf<SettingsDetail?>(null) }
    // When this is false, onNotifications is passed as null and SettingsScreen leaves the
    // notifications row out entirely.
    val nativePush = NativePush.configured(context)
    // previewAccount is false here, so the sign-in card is never shown and SettingsScreen's
    // onSignIn default is never reached.
    SettingsScreen(
        state = appearance,
        previewAccount = false,
        showTitle = false,
        onThemeChanged = onTheme,
        onAccount = onAccount,
        onDevices = { detail.value = SettingsDetail.Devices },
        onNotifications = if (nativePush) { { detail.value = SettingsDetail.Notifications } } else null,
        onDocuments = onDocuments,
        onSurvey = onSurvey,
        modifier = modifier,
    )
    // The sheet exists only while a detail is set; dismissing it clears the state, which removes
    // the sheet on the next recomposition.
    detail.value?.let { active ->
        ModalBottomSheet(onDismissRequest = { detail.value = null }) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // Exhaustive over the two detail kinds, each titled with the same string as the
                // row that opened it.
                when (active) {
                    SettingsDetail.Devices -> {
                        Text(stringResource(R.string.parity_sessions), style = MaterialTheme.typography.titleLarge)
                        // The suspend loader is handed through unchanged; NativeSessionsList
                        // decides when to call it.
                        NativeSessionsList(accountId = accountId, load = sessions)
                    }
                    SettingsDetail.Notifications -> {
                        Text(stringResource(R.string.push_settings), style = MaterialTheme.typography.titleLarge)
                        PushSettings(accountId = accountId)
                    }
                }
            }
        }
    }
}

/**
 * Stateless about theme, which the caller owns through state and onThemeChanged, but it owns
 * dialog visibility and applies language changes itself; each optional callback left null hides
 * its row.
 */
@Composable
fun SettingsScreen(
    state: CourierUiState,
    modifier: Modifier = Modifier,
    onThemeChanged: (ThemeMode) -> Unit = {},
    onSignIn: () -> Unit = {},
    previewAccount: Boolean = true,
    showTitle: Boolean = false,
    onAccount: (() -> Unit)? = null,
    onDevices: (() -> Unit)? = null,
    onNotifications: (() -> Unit)? = null,
    onDocuments: (() -> Unit)? = null,
    onSurvey: (() -> Unit)? = null,
) {
    // Holds "theme", "language" or null; the two if-blocks below compare against these exact
    // strings, so a new picker needs a new key and block.
    val openPicker = rememberSaveable { mutableStateOf<String?>(null) }
    val configuration = LocalConfiguration.current
    // Recomputed whenever the configuration changes, which is how the label refreshes after a
    // locale switch; with no first app locale the value falls back to an empty string.
    val currentLanguage = remember(configuration) {
        AppCompatDelegate.getApplicationLocales()[0]?.language.orEmpty()
    }
    // Keys are language tags passed to LocaleListCompat.forLanguageTags; the first entry's empty
    // key matches currentLanguage's fallback and, when chosen, yields an empty locale list, which
    // AppCompat treats as following the system.
    val languages = listOf(
        "" to R.string.theme_system,
        "en" to R.string.language_en,
        "es" to R.string.language_es,
    )
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp),
    ) {
        // Optional heading, for hosts that don't show their own title.
        if (showTitle) item { Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineMedium) }
        if (previewAccount) {
            item {
                // Preview card offering sign-in, shown only when previewAccount is true.
                Card(
                    colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceContainer),
                ) {
                    Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(stringResource(R.string.prototype_notice), style = MaterialTheme.typography.titleMedium)
                        Text(
                            stringResource(R.string.preview_account_note),
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Button(
                            onClick = onSignIn,
                            modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("open-sign-in"),
                        ) { Text(stringResource(R.string.auth_sign_in)) }
                    }
                }
            }
        }
        item {
            Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)) {
                // Rows are inset-divided at 56dp; each optional row adds its own leading divider
                // so dividers only ever sit between two rows.
                onAccount?.let {
                    PreferenceRow(
                        icon = Icons.Filled.Person,
                        title = stringResource(R.string.auth_account),
                        onClick = it,
                    )
                    HorizontalDivider(Modifier.padding(start = 56.dp))
                }
                // Looks the current tag up in languages; a tag not in the list, such as "fr",
                // falls back to the system label rather than showing nothing.
                PreferenceRow(
                    icon = Icons.Filled.Language,
                    title = stringResource(R.string.language),
                    value = stringResource(
                        languages.firstOrNull { it.first == currentLanguage }?.second
                            ?: R.string.theme_system,
                    ),
                    onClick = { openPicker.value = "language" },
                    tag = "language-picker",
                )
                HorizontalDivider(Modifier.padding(start = 56.dp))
                // Shows the label for state.themeMode; the stored mode changes only when the
                // caller acts on onThemeChanged.
                PreferenceRow(
                    icon = Icons.Filled.DarkMode,
                    title = stringResource(R.string.theme),
                    value = stringResource(state.themeMode.labelRes()),
                    onClick = { openPicker.value = "theme" },
                    tag = "theme-picker",
                )
                onDevices?.let {
                    HorizontalDivider(Modifier.padding(start = 56.dp))
                    PreferenceRow(
                        icon = Icons.Filled.Devices,
                        title = stringResource(R.string.parity_sessions),
                        onClick = it,
                    )
                }
                onNotifications?.let {
                    HorizontalDivider(Modifier.padding(start = 56.dp))
                    PreferenceRow(
                        icon = Icons.Filled.Notifications,
                        title = stringResource(R.string.push_settings),
                        onClick = it,
                    )
                }
                onDocuments?.let {
                    HorizontalDivider(Modifier.padding(start = 56.dp))
                    PreferenceRow(
                        icon = Icons.Filled.Description,
                        title = stringResource(R.string.gps_pilot_settings),
                        onClick = it,
                    )
                }
                onSurvey?.let {
                    HorizontalDivider(Modifier.padding(start = 56.dp))
                    PreferenceRow(
                        icon = Icons.AutoMirrored.Outlined.Assignment,
                        title = stringResource(R.string.survey_title),
                        onClick = it,
                    )
                }
            }
        }
    }
    // Theme options are keyed by enum name, so valueOf(choice) maps a key straight back to the
    // ThemeMode that produced it.
    if (openPicker.value == "theme") {
        ChoiceDialog(
            title = stringResource(R.string.theme),
            options = ThemeMode.entries.map { it.name to stringResource(it.labelRes()) },
            selected = state.themeMode.name,
            dismiss = { openPicker.value = null },
        ) { choice ->
            onThemeChanged(ThemeMode.valueOf(choice))
            openPicker.value = null
        }
    }
    // Language options reuse the languages list, so the dialog and the row label always agree on
    // keys and labels.
    if (openPicker.value == "language") {
        ChoiceDialog(
            title = stringResource(R.string.language),
            options = languages.map { it.first to stringResource(it.second) },
            selected = currentLanguage,
            dismiss = { openPicker.value = null },
        ) { choice ->
            openPicker.value = null
            // The picker is cleared before this call, so if applying the locales recreates the
            // activity, the saved state already holds null and the dialog does not reappear.
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(choice))
        }
    }
}

/**
 * Full-width tappable row with icon, title, optional value and trailing chevron; the whole row is
 * the click target and carries Role.Button for accessibility.
 */
@Composable
fun PreferenceRow(
    icon: ImageVector,
    title: String,
    value: String? = null,
    tag: String? = null,
    enabled: Boolean = true,
    onClick: () -> Unit,
) {
    // Modifier order matters: the test tag and click cover the full row before padding, so taps in
    // the padding still trigger onClick.
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .let { base -> if (tag == null) base else base.testTag(tag) }
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Decorative icon with no content description, since the title text already names the row.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(title, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodyLarge)
        if (value != null) {
            // Weights split the free width 1 to 1.4 between title and value, so the value gets
            // about 58 percent (1.4 / 2.4) and is right-aligned; without a value the title takes
            // it all.
            Text(
                value,
                modifier = Modifier.weight(1.4f),
                style = MaterialTheme.typography.bodyLarge,
                textAlign = TextAlign.End,
            )
        }
        Icon(Icons.Filled.ChevronRight, contentDescription = null, modifier = Modifier.size(20.dp))
    }
}

/**
 * Single-choice dialog: keys identify options and are what choose receives, labels are only shown;
 * it does not close itself, so each caller clears its own state inside choose.
 */
@Composable
private fun ChoiceDialog(
    title: String,
    options: List<Pair<String, String>>,
    selected: String,
    dismiss: () -> Unit,
    choose: (String) -> Unit,
) {
    AlertDialog(
        onDismissRequest = dismiss,
        confirmButton = { TextButton(onClick = dismiss, colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)) { Text(stringResource(R.string.close)) } },
        title = { Text(title) },
        text = {
            LazyColumn(Modifier.selectableGroup()) {
                // Keys double as LazyColumn item keys and test tags, so they must be unique within
                // options or the list will throw.
                options.forEach { (key, label) ->
                    item(key = key) {
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .heightIn(min = 56.dp)
                                .testTag("option-$key")
                                .selectable(selected = selected == key, role = Role.RadioButton) { choose(key) }
                                .padding(vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the row's selectable handles the tap, avoiding a
                            // second, smaller click target on the button.
                            RadioButton(
                                selected = selected == key,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(selectedColor = MaterialTheme.colorScheme.tertiary),
                            )
                            Text(label, modifier = Modifier.padding(start = 12.dp), style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
            }
        },
    )
}

/**
 * Exhaustive mapping, so adding a ThemeMode without a label fails to compile rather than showing a
 * blank option.
 */
private fun ThemeMode.labelRes(): Int = when (this) {
    ThemeMode.System -> R.string.theme_system
    ThemeMode.Light -> R.string.theme_light
    ThemeMode.Dark -> R.string.theme_dark
}
