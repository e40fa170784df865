/*
 * Draws the custody condition at a list index as a card, giving the card whatever conditionPhotoOf
 * returns for the model.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.teldavia.courier.business.CustodyCondition
import com.teldavia.courier.ui.CourierWorkViewModel

internal class CustodyConditionItem(
    private val items: List<Any>,
    private val model: CourierWorkViewModel,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, itemIndex: Int) {
        // The cast throws if the entry at this index is not a CustodyCondition.
        val item = items[itemIndex] as CustodyCondition
        // Keying remember on model reuses the photo lookup across recompositions until the model
        // instance changes.
        CustodyConditionCard(item, remember(model) { conditionPhotoOf(model) })
    }
}
