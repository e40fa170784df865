// Interim stand-in, compiled only while the real GpsPilotScreen.kt is on compile-excludes.txt (the
// pom copies a file from build-tools/interim only where src/main/java gave none), so the courier
// work screen, which hands over to the GPS pilot gate first, compiles before the pilot screens do.
// It never takes the screen over. Delete it with the list.
package com.teldavia.courier.ui.screens

import androidx.compose.runtime.Composable
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.ThemeMode

@Composable
fun gpsPilotGate(accountId: String, appearance: CourierUiState, onTheme: (ThemeMode) -> Unit, onAccount: () -> Unit, notificationOpen: Int = 0, notificationChat: Boolean = false): Boolean = false
