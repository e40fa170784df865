/*
 * Renders a chat thread: a scrolling message history with the newest message at the bottom, a
 * composer for text and up to four draft photos, and a dialog that shows one photo larger.
 * ChatScreen collects the view model's state and keeps the text field's content in a local
 * variable, so typing shows at once. It hands the state to the stateless ChatThread, together with
 * callbacks that lead back to the model. ChatThread reports the read position through onRead while
 * the newest messages are visible and the screen is resumed: once half a second after a change,
 * then every ten seconds. Photos arrive as bytes from the suspending loadPhoto callback, and
 * ChatPhotoView decodes them, with a retry button if loading fails.
 */
package com.teldavia.courier.chat

import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.teldavia.courier.R
import java.text.DateFormat
import java.util.Calendar
import java.util.Date
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.cancellation.CancellationException

@Composable
fun ChatScreen(
    model: ChatViewModel,
    modifier: Modifier = Modifier,
) {
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED and
    // resumes when it comes back.
    val state by model.state.collectAsStateWithLifecycle()
    // This is remembered without keys, so later changes to draft.body do not overwrite it on their
    // own; only the effect below copies the model's draft back in.
    var editor by remember { mutableStateOf(state.draft.body) }
    // The keys are ready, requestId and uncertain, not the body. A keystroke echoed back through
    // state therefore does not restart the effect. A new request, a change in readiness or a
    // change in the uncertain flag replaces the local text with the stored draft body.
    LaunchedEffect(state.ready, state.draft.requestId, state.draft.uncertain) {
        editor = state.draft.body
    }
    // The copy puts the local editor text in place of the model's draft body, so the field shows
    // typed characters without waiting for them to travel through the model's state.
    ChatThread(
        state = state.copy(draft = state.draft.copy(body = editor)),
        picking = model.picking,
        onEdit = {
            editor = it
            model.edit(it)
        },
        onSend = model::send,
        onRemove = model::remove,
        onEarlier = model::earlier,
        onRead = model::read,
        loadPhoto = model::photo,
        pick = { model.add(it) },
        modifier = modifier,
        onPick = { launcher -> launcher() },
    )
}

/**
 * Stateless: every value comes from state or picking, and every change leaves through a callback.
 * onPick receives the function that opens the system photo picker and decides whether to call it;
 * the default calls it at once.
 */
@Composable
internal fun ChatThread(
    state: ChatState,
    picking: Boolean,
    onEdit: (String) -> Unit,
    onSend: () -> Unit,
    onRemove: (String) -> Unit,
    onEarlier: () -> Unit,
    onRead: suspend () -> Unit,
    loadPhoto: suspend (String, Boolean) -> ByteArray,
    pick: (Uri) -> Unit,
    modifier: Modifier = Modifier,
    onPick: (() -> Unit) -> Unit = { it() },
) {
    // The first configured locale formats the date headers and the message times below.
    val locale = LocalConfiguration.current.locales.get(0)
    val listState = rememberLazyListState()
    // Because of reverseLayout, index 0 is the newest message. atBottom therefore means the newest
    // item is the first visible one and is scrolled less than 24 pixels out of view.
    // derivedStateOf makes readers recompose only when this boolean flips, not on every scrolled
    // pixel.
    val atBottom by remember {
        derivedStateOf {
            listState.firstVisibleItemIndex == 0 && listState.firstVisibleItemScrollOffset < 24
        }
    }
    // Reading the lifecycle as state lets the read-report effects below restart on pause and
    // resume.
    val phase by LocalLifecycleOwner.current.lifecycle.currentStateFlow.collectAsState()
    // Holds the photo id and whether it is a draft photo; a non-null value shows the dialog at the
    // end of this function.
    var selected by remember { mutableStateOf<Pair<String, Boolean>?>(null) }
    // The picker returns null when the user cancels, so only a chosen Uri reaches pick.
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { if (it != null) pick(it) }

    // This runs when the newest message's sequence changes. It jumps to the new message only if
    // the list was already at the bottom and no scroll is under way, so a user reading older
    // history is not pulled away.
    LaunchedEffect(state.messages.lastOrNull()?.sequence) {
        if (atBottom && !listState.isScrollInProgress) listState.scrollToItem(0)
    }
    // This effect restarts whenever the newest sequence, atBottom, the lifecycle phase or the
    // summary's read value changes. A restart inside the 500 ms window cancels the pending call,
    // so a burst of changes ends in a single onRead.
    LaunchedEffect(
        state.messages.lastOrNull()?.sequence,
        atBottom,
        phase,
        state.summary?.read,
    ) {
        // No report is made while older history is in view or while the screen is below RESUMED,
        // for example when it is paused behind another window.
        if (!atBottom || !phase.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        delay(500)
        onRead()
    }
    // Keeps reporting the read position while the newest messages stay visible.
    LaunchedEffect(atBottom, phase) {
        // The loop ends only when the effect is cancelled: when the user scrolls away from the
        // newest messages, when the phase changes, or when this leaves composition. The first
        // report in the loop comes after ten seconds, because the effect above handles the
        // immediate one.
        if (!atBottom || !phase.isAtLeast(Lifecycle.State.RESUMED)) return@LaunchedEffect
        while (true) {
            delay(10_000)
            onRead()
        }
    }

    val scheme = MaterialTheme.colorScheme
    // This fill blends 7% of onBackground into background. It is used for the composer and for
    // bubbles from other authors; the 15% blend below is used for "courier" bubbles and for the
    // disabled send button.
    val composerFill = lerp(scheme.background, scheme.onBackground, 0.07f)
    val disabledSendFill = lerp(scheme.background, scheme.onBackground, 0.15f)
    // This gates the text field, the add-photo button and the remove buttons. Each of them is
    // disabled while the model is not ready, the draft is uncertain, a send is busy or a pick is
    // in progress.
    val interactive = state.ready && !state.draft.uncertain && !state.busy && !picking

    Column(
        modifier = modifier
            .fillMaxSize()
            .imePadding()
            .testTag("chat-screen"),
    ) {
        // The progress bar shows only while the first load is pending and no problem has been
        // reported.
        if (!state.loaded && state.problem == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        // The empty-state text needs loaded to be true. Before loading finishes, the else branch
        // shows the list even if it has no items.
        if (state.loaded && state.messages.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    stringResource(R.string.chat_empty),
                    modifier = Modifier.padding(24.dp),
                )
            }
        } else {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
                // state.messages is treated as oldest first, since its last element is used as the
                // newest. It is reversed into the list, and reverseLayout draws index 0 at the
                // bottom.
                LazyColumn(
                    modifier = Modifier
                        .fillMaxSize()
                        .testTag("chat-history"),
                    state = listState,
                    reverseLayout = true,
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp, Alignment.Bottom),
                ) {
                    // asReversed returns a reversed view of the list, not a copy.
                    val reversed = state.messages.asReversed()
                    // Keys are message ids, so scroll position and item state follow each message
                    // when newer ones are added at index 0.
                    itemsIndexed(reversed, key = { _, message -> message.id }) { index, message ->
                        val older = reversed.getOrNull(index + 1)
                        // Messages whose authorKind is "courier" are aligned to the end, get a
                        // small bottom-end corner and the darker fill. All other messages align to
                        // the start.
                        val submitter = message.authorKind == "courier"
                        // A date header appears above the oldest loaded message and above the
                        // first message of each calendar day. For example, a message at 00:10
                        // after one at 23:50 the day before gets a header.
                        val dateChanged = older == null || !sameChatDay(older.at, message.at)
                        val authorChanged = dateChanged || older?.authorKind != message.authorKind
                        Column(Modifier.fillMaxWidth()) {
                            if (dateChanged) {
                                Text(
                                    DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(Date(message.at)),
                                    modifier = Modifier
                                        .align(Alignment.CenterHorizontally)
                                        .padding(vertical = 8.dp),
                                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                                    style = MaterialTheme.typography.labelMedium,
                                )
                            }
                            // authorChanged is also true on a date change. The spacer is added
                            // only when the author changed on the same day, because a date header
                            // already separates the other case.
                            if (authorChanged && !dateChanged) {
                                Spacer(Modifier.height(8.dp))
                            }
                            Surface(
                                modifier = Modifier
                                    .align(if (submitter) Alignment.End else Alignment.Start)
                                    .fillMaxWidth(0.84f),
                                shape = RoundedCornerShape(
                                    topStart = 12.dp,
                                    topEnd = 12.dp,
                                    bottomStart = if (submitter) 12.dp else 4.dp,
                                    bottomEnd = if (submitter) 4.dp else 12.dp,
                                ),
                                color = if (submitter) disabledSendFill else composerFill,
                            ) {
                                Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                                    // Photos in sent messages load with isDraft false, and tapping
                                    // one opens it in the dialog as a stored photo.
                                    message.photos.map { it.id }.forEach { id ->
                                        ChatPhotoView(
                                            id,
                                            false,
                                            loadPhoto,
                                            { selected = id to false },
                                            Modifier
                                                .fillMaxWidth()
                                                .heightIn(max = 280.dp),
                                        )
                                    }
                                    // Photo-only messages have an empty body and skip this text,
                                    // leaving just the photos and the time.
                                    if (message.body.isNotEmpty()) {
                                        Text(message.body, style = MaterialTheme.typography.bodyLarge)
                                    }
                                    Text(
                                        DateFormat.getTimeInstance(DateFormat.SHORT, locale).format(Date(message.at)),
                                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.labelSmall,
                                    )
                                }
                            }
                        }
                    }

                    // Because of reverseLayout, this last item is drawn at the top, above the
                    // oldest loaded message. While historyBusy is true it is disabled and its
                    // label changes to the loading text.
                    if (state.older) {
                        item {
                            TextButton(
                                onClick = onEarlier,
                                enabled = !state.historyBusy,
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .heightIn(min = 48.dp),
                            ) {
                                Text(stringResource(if (state.historyBusy) R.string.chat_loading else R.string.chat_earlier))
                            }
                        }
                    }
                }
                // This button is shown only while the newest message is out of view. The scope
                // comes from rememberCoroutineScope because scrollToItem suspends and onClick does
                // not.
                if (!atBottom) {
                    val scope = rememberCoroutineScope()
                    TextButton(
                        onClick = { scope.launchScroll { listState.scrollToItem(0) } },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .heightIn(min = 48.dp),
                        colors = ButtonDefaults.textButtonColors(
                            containerColor = MaterialTheme.colorScheme.surfaceContainerHigh,
                        ),
                    ) {
                        Text(stringResource(R.string.chat_latest))
                    }
                }
            }
        }

        Surface(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            shape = RoundedCornerShape(18.dp),
            color = composerFill,
        ) {
            Column(Modifier.fillMaxWidth().padding(6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The uncertain notice sits above any problem text and the photo strip, inside the
                // composer.
                if (state.draft.uncertain) {
                    Text(stringResource(R.string.chat_uncertain), style = MaterialTheme.typography.bodySmall)
                }
                state.problem?.let { problem ->
                    Text(
                        stringResource(
                            when (problem) {
                                ChatProblem.Network -> R.string.chat_offline
                                ChatProblem.Denied -> R.string.chat_denied
                                ChatProblem.Invalid -> R.string.chat_invalid
                                ChatProblem.Storage -> R.string.chat_storage
                                ChatProblem.Unavailable -> R.string.chat_unavailable
                            },
                        ),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Draft thumbnails scroll sideways, so several of them do not push the text field
                // off screen.
                if (state.draft.photos.isNotEmpty()) {
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // index + 1 gives a 1-based position for the remove button's description;
                        // the second thumbnail is announced as photo 2.
                        state.draft.photos.forEachIndexed { index, id ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // Draft thumbnails load with isDraft true, and tapping one opens
                                // the dialog on the draft copy.
                                ChatPhotoView(id, true, loadPhoto, { selected = id to true }, Modifier.size(88.dp))
                                // The 48 dp touch target overlaps the top-end corner of the 88 dp
                                // thumbnail.
                                IconButton(
                                    onClick = { onRemove(id) },
                                    enabled = interactive,
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(48.dp),
                                ) {
                                    Icon(
                                        Icons.Default.Close,
                                        stringResource(R.string.chat_remove_photo, index + 1),
                                        tint = MaterialTheme.colorScheme.onSurface,
                                    )
                                }
                            }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.Bottom) {
                    // Adding is disabled once the draft holds four photos; with three, one more
                    // can be added. The chosen image comes back through the launcher callback
                    // registered above.
                    IconButton(
                        onClick = {
                            onPick {
                                // ImageOnly limits the system picker to images.
                                launcher.launch(
                                    PickVisualMediaRequest(
                                        ActivityResultContracts.PickVisualMedia.ImageOnly,
                                    ),
                                )
                            }
                        },
                        enabled = interactive && state.draft.photos.size < 4,
                        modifier = Modifier.size(48.dp),
                    ) {
                        Icon(Icons.Default.Add, stringResource(R.string.chat_add_photo))
                    }
                    // The placeholder string also serves as the field's content description,
                    // because the visible placeholder disappears once text is entered.
                    val messagePlaceholder = stringResource(R.string.chat_message)
                    // The limit counts code points, not UTF-16 chars, so an emoji stored as a
                    // surrogate pair counts as one. A rejected paste leaves the field as it was.
                    BasicTextField(
                        value = state.draft.body,
                        // Edits that would exceed 4,000 code points are ignored.
                        onValueChange = { value ->
                            if (value.codePointCount(0, value.length) <= 4_000) onEdit(value)
                        },
                        enabled = interactive,
                        maxLines = 4,
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .padding(horizontal = 4.dp, vertical = 12.dp)
                            .testTag("chat-composer")
                            .semantics { contentDescription = messagePlaceholder },
                        textStyle = MaterialTheme.typography.bodyLarge.copy(color = scheme.onSurface),
                        cursorBrush = SolidColor(scheme.onSurface),
                        decorationBox = { inner ->
                            Box(contentAlignment = Alignment.TopStart) {
                                // The placeholder is drawn under the inner field only while the
                                // body is empty.
                                if (state.draft.body.isEmpty()) {
                                    Text(
                                        messagePlaceholder,
                                        color = scheme.onSurfaceVariant,
                                        style = MaterialTheme.typography.bodyLarge,
                                    )
                                }
                                // BasicTextField requires decorationBox to call inner exactly
                                // once, and that call places the editable text.
                                inner()
                            }
                        },
                    )
                    // Unlike interactive, this ignores uncertain, so the button stays usable as a
                    // retry. Its label switches to the retry text.
                    val canSend = state.ready && !state.busy && !picking &&
                        (state.draft.body.isNotBlank() || state.draft.photos.isNotEmpty())
                    // enabled follows canSend, which requires non-blank text or at least one
                    // photo. Whitespace alone does not enable sending.
                    FilledIconButton(
                        onClick = onSend,
                        enabled = canSend,
                        modifier = Modifier.size(48.dp),
                        colors = IconButtonDefaults.filledIconButtonColors(
                            containerColor = scheme.onSurface,
                            contentColor = scheme.surface,
                            disabledContainerColor = disabledSendFill,
                            disabledContentColor = scheme.onSurfaceVariant,
                        ),
                    ) {
                        // While busy or picking, a spinner replaces the arrow, and the button's
                        // label goes with it.
                        if (state.busy || picking) {
                            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
                        } else {
                            Icon(
                                Icons.Default.ArrowUpward,
                                stringResource(if (state.draft.uncertain) R.string.chat_retry else R.string.chat_send),
                            )
                        }
                    }
                }
            }
        }
    }

    // The dialog shows the selected photo at up to 520 dp tall. Dismissing it or pressing close
    // clears selected. onOpen is a no-op here, so tapping the enlarged photo does nothing.
    selected?.let { (id, draft) ->
        Dialog(onDismissRequest = { selected = null }) {
            Surface(shape = RoundedCornerShape(16.dp)) {
                Column(Modifier.padding(16.dp)) {
                    ChatPhotoView(
                        id,
                        draft,
                        loadPhoto,
                        {},
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 240.dp, max = 520.dp),
                    )
                    TextButton(
                        onClick = { selected = null },
                        modifier = Modifier
                            .align(Alignment.End)
                            .heightIn(min = 48.dp),
                    ) {
                        Text(stringResource(R.string.close))
                    }
                }
            }
        }
    }
}

/**
 * Launches the block in this scope and returns its Job.
 */
private fun CoroutineScope.launchScroll(block: suspend () -> Unit): Job = launch { block() }

/**
 * Shows one photo: a spinner while it loads, the decoded image once ready, or a retry button if
 * loading or decoding threw.
 */
@Composable
private fun ChatPhotoView(
    id: String,
    isDraft: Boolean,
    loadPhoto: suspend (String, Boolean) -> ByteArray,
    onOpen: () -> Unit,
    modifier: Modifier,
) {
    // Keyed on id, so a different photo starts again at attempt 0. Incrementing attempt restarts
    // the load below.
    var attempt by remember(id) { mutableIntStateOf(0) }
    // Keyed on attempt and id, so a retry or a new photo resets failed to false, and the spinner
    // shows again while loading.
    var failed by remember(attempt, id) { mutableStateOf(false) }
    // Loading restarts whenever id, isDraft or attempt changes, and the value starts as null.
    val image by produceState<ImageBitmap?>(null, id, isDraft, attempt) {
        try {
            val bytes = loadPhoto(id, isDraft)
            // Decoding runs on the IO dispatcher, so large images are not decoded on the main
            // thread.
            value = withContext(Dispatchers.IO) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.size).asImageBitmap()
            }
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            failed = true
        }
    }
    image?.let {
        Image(
            it,
            stringResource(R.string.chat_photo),
            modifier.clickable(onClick = onOpen),
            contentScale = ContentScale.Fit,
        )
    } ?: Box(modifier, contentAlignment = Alignment.Center) {
        if (failed) {
            // Incrementing attempt re-keys failed back to false and restarts the load in
            // produceState.
            TextButton(onClick = { attempt += 1 }, modifier = Modifier.heightIn(min = 48.dp)) {
                Text(stringResource(R.string.chat_load_photo))
            }
        } else {
            CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(24.dp))
        }
    }
}

/**
 * Two timestamps fall on the same day when era, year and day of year all match, using the default
 * time zone of Calendar.getInstance. Comparing the year as well stops day 60 of two different
 * years from matching.
 */
private fun sameChatDay(first: Long, second: Long): Boolean {
    val firstCalendar = Calendar.getInstance().apply { timeInMillis = first }
    val secondCalendar = Calendar.getInstance().apply { timeInMillis = second }
    return firstCalendar[Calendar.ERA] == secondCalendar[Calendar.ERA] &&
        firstCalendar[Calendar.YEAR] == secondCalendar[Calendar.YEAR] &&
        firstCalendar[Calendar.DAY_OF_YEAR] == secondCalendar[Calendar.DAY_OF_YEAR]
}
