/*
 * Builds the rows of a lazy courier-work list. Each row reads the current value of a State, so it
 * recomposes when that state changes. It hands CourierWorkViewModel method references, remembered
 * per model, to shared composables as callbacks. The noExternalAppShown flag is passed to
 * openExternal when a deposit link is opened, and dismissButton sets it back to false. WorkCard is
 * a titled card layout for content supplied by the caller.
 */
package com.teldavia.courier.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R
import com.teldavia.courier.business.ClosingInspectionState
import com.teldavia.courier.business.CourierWorkState
import com.teldavia.courier.business.WorkDraft
import com.teldavia.courier.ui.CourierWorkViewModel

@Composable
internal fun LazyItemScope.photoStatusItem(
    draft: WorkDraft,
    model: CourierWorkViewModel,
    state: State<CourierWorkState>,
) {
    // Formats two counts into work_photo_status: the size of draft.photos.photos and the size of
    // draft.uploaded. For example, 5 photos with 3 uploaded passes 5 and 3.
    Text(
        stringResource(R.string.work_photo_status, draft.photos.photos.size, draft.uploaded.size),
    )
    // Reading state.value here subscribes this item to CourierWorkState changes, so the button
    // appears or disappears as busy or uploading changes.
    val workState =
        state.value
    // The start button is only offered while no start request exists and nothing is in progress.
    if (draft.startRequest == null && !workState.busy && !workState.uploading) {
        val colors =
            ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)
        // Keying on model keeps the same method reference across recompositions, so TextButton is
        // not handed a new lambda each time.
        val onAction = remember(model) { model::start }
        TextButton(onClick = onAction, colors = colors) {
            Text(stringResource(R.string.work_start))
        }
    }
}

@Composable
internal fun LazyItemScope.closingInspectionItem(
    model: CourierWorkViewModel,
    state: State<ClosingInspectionState>,
) {
    // This shadows the State parameter. The lines after it use the snapshot value rather than the
    // State wrapper.
    val state =
        state.value
    // Open, submit and refresh each map directly to one ViewModel method, and each is remembered
    // against the same model.
    val onOpen = remember(model) { model::inspectClosing }
    val onSubmit = remember(model) { model::submitClosing }
    val onRefresh = remember(model) { model::refresh }
    ClosingInspectionHistory(
        state,
        onOpen,
        onSubmit,
        onRefresh,
    )
}

@Composable
internal fun LazyItemScope.equipmentDepositItem(
    model: CourierWorkViewModel,
    context: Context,
    state: State<CourierWorkState>,
    noExternalAppShown: MutableState<Boolean>,
) {
    val state =
        state.value
    // The equipment card and the custody summary both trigger model.deposits.
    val onAction = remember(model) { model::deposits }
    // This lambda is rebuilt only when context changes. Each call parses the given url into a VIEW
    // intent and hands it, with noExternalAppShown, to openExternal.
    val onLink =
        remember(context) {
            { url: String ->
                openExternal(context, noExternalAppShown, Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
        }
    EquipmentDepositCard(state, onAction, onLink)
}

@Composable
internal fun LazyItemScope.custodyConditionItem(
    model: CourierWorkViewModel,
    state: State<CourierWorkState>,
) {
    val state =
        state.value
    val onAction = remember(model) { model::deposits }
    CustodyConditionSummary(state, onAction)
}

@Composable
internal fun dismissButton(noExternalAppShown: MutableState<Boolean>) {
    val colors =
        ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onSurface)
    // The lambda is remembered without keys, so it keeps the noExternalAppShown from the first
    // composition.
    val onDismiss =
        remember { { noExternalAppShown.value = false } }
    TextButton(onClick = onDismiss, colors = colors) {
        Text(stringResource(R.string.close))
    }
}

@Composable
fun WorkCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    // The card fills the available width. The column inside adds 12dp of padding and spaces its
    // children 6dp apart.
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.fillMaxWidth().padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            // Passing the Column's scope lets the caller's content use ColumnScope modifiers. That
            // content is laid out below the title.
            content(this)
        }
    }
}
