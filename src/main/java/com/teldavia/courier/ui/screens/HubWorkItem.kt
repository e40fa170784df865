/*
 * Draws the hub at a list index as a work card titled with its name, with details built from the
 * shared location state, context and failure flag.
 */
package com.teldavia.courier.ui.screens

import android.content.Context

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.teldavia.courier.business.Hub

internal class HubWorkItem(
    private val items: List<Any>,
    private val hubLocation: HubLocationState,
    private val context: Context,
    private val externalFailed: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // The cast throws if the entry at this index is not a Hub.
        val hub = items[itemIndex] as Hub
        WorkCard(hub.name) { HubCardDetails(hub, hubLocation, context, externalFailed) }
    }
}
