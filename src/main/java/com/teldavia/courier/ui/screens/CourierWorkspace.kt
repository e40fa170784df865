/*
 * Builds the courier work screen's shell: a Scaffold whose top bar shows a title and a refresh
 * action, and whose bottom bar stacks an optional action dock above tab navigation.
 * CourierWorkspace only reads the current `tab` and reports the user's choices through `select`,
 * so the caller owns the selection state. WorkActionDock provides a height-capped scrolling panel
 * that can fill the dock slot. WorkShiftButton gives full-width, tall buttons for that panel.
 */
package com.teldavia.courier.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CourierWorkspace(
    tab: WorkTab,
    select: (WorkTab) -> Unit,
    showHubs: Boolean,
    unreadChat: Int?,
    refresh: () -> Unit,
    refreshEnabled: Boolean = true,
    snackbarHost: @Composable () -> Unit = {},
    dock: @Composable () -> Unit = {},
    content: @Composable (PaddingValues) -> Unit,
) {
    // On any tab other than Home, back returns to Home. On Home the handler is disabled, so the
    // back press falls through to whatever handles it outside this screen.
    BackHandler(enabled = tab != WorkTab.Home) { select(WorkTab.Home) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (tab == WorkTab.Settings || tab == WorkTab.Earnings) tab.label else R.string.app_name)) },
                actions = {
                    if (tab != WorkTab.Settings) {
                        // Refresh is hidden on Settings. On every other tab it is shown, but the
                        // caller can disable it through refreshEnabled.
                        IconButton(onClick = refresh, enabled = refreshEnabled) {
                            Icon(Icons.Outlined.Refresh, stringResource(R.string.work_refresh))
                        }
                    }
                },
            )
        },
        bottomBar = {
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The dock is composed only on Home, so the other tabs get just the navigation
                // bar.
                if (tab == WorkTab.Home) dock()
                NavigationBar {
                    // Tabs appear in WorkTab's declaration order, minus any skipped below.
                    WorkTab.entries.forEach { item ->
                        // Hubs and Chat only appear when they are available
                        if (item == WorkTab.Hubs && !showHubs) return@forEach
                        // A null unreadChat hides the Chat tab entirely, while 0 keeps the tab
                        // visible with no badge.
                        if (item == WorkTab.Chat && unreadChat == null) return@forEach
                        NavigationBarItem(
                            selected = tab == item,
                            onClick = { select(item) },
                            icon = {
                                BadgedBox(
                                    badge = {
                                        val unread = unreadChat
                                        if (item == WorkTab.Chat && unread != null && unread > 0) {
                                            Badge {
                                                // Counts above 99 are capped in the label, so 150
                                                // shows "99+" while 42 shows "42".
                                                Text(if (unread > 99) "99+" else unread.toString())
                                            }
                                        }
                                    },
                                ) { Icon(item.icon, null) }
                            },
                            label = { Text(stringResource(item.label)) },
                        )
                    }
                }
            }
        },
        snackbarHost = snackbarHost,
        content = content,
    )
}

@Composable
fun WorkActionDock(content: @Composable ColumnScope.() -> Unit) {
    Surface(tonalElevation = 2.dp) {
        // BoxWithConstraints exposes maxHeight so the dock can be capped at half the space it is
        // given. With 800dp available, the dock grows to at most 400dp and scrolls its content
        // beyond that.
        BoxWithConstraints {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxHeight * 0.5f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
                content = content,
            )
        }
    }
}

/**
 * Fills the width and is at least 56dp tall. Content is laid out in a Row scope, so an icon and a
 * label sit side by side.
 */
@Composable
fun WorkShiftButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) = Button(
    onClick,
    modifier.fillMaxWidth().heightIn(min = 56.dp),
    enabled = enabled,
    content = content,
)
