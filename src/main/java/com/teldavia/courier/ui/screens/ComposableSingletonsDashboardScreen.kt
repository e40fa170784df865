/*
 * Holds one fixed lambda that renders PrototypePill as a lazy list item.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal val dashboardPrototypePillItem: @Composable LazyItemScope.() -> Unit = {
    PrototypePill()
}
