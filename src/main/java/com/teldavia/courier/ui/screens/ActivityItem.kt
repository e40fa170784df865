/*
 * Holds one activity entry: two resource ids, a pence amount, an icon.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.ui.graphics.vector.ImageVector

internal data class ActivityItem(
    val labelRes: Int,
    val whenRes: Int,
    val amountPence: Int,
    val icon: ImageVector,
)
