/*
 * Defines five fixed tabs, each pairing a string resource id for its label with a Material icon.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Chat
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Paid
import androidx.compose.material.icons.filled.Place
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector
import com.teldavia.courier.R

/**
 * Declaration order sets each tab's ordinal and the order of entries, so reordering constants
 * changes any index-based lookup or listing built on them.
 */
enum class WorkTab(val label: Int, val icon: ImageVector) {
    Home(R.string.nav_home, Icons.Default.Home),
    Earnings(R.string.nav_earnings, Icons.Default.Paid),
    Hubs(R.string.work_hubs, Icons.Default.Place),
    Settings(R.string.nav_settings, Icons.Default.Settings),
    /**
     * The auto-mirrored chat icon flips in right-to-left layouts, while the other four icons are
     * always drawn as is.
     */
    Chat(R.string.chat_tab, Icons.AutoMirrored.Filled.Chat)
}
