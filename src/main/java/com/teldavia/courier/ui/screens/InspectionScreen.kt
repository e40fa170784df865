/*
 * Shows a photo checklist with one slot per PhotoAngle, plus a bottom bar that tracks capture
 * progress and holds the main action button. User intent leaves the screen as CourierAction values
 * through onAction. The one exception is the completed-inspection button, which calls
 * onSubmitClosing when that callback is given. Width and font scale choose the number of grid
 * columns, and height chooses between a stacked and a side-by-side slot layout. Each slot's
 * thumbnail comes from inspectionBitmap, which decodes the file off the main thread and reloads
 * whenever the path changes.
 */
package com.teldavia.courier.ui.screens

import android.graphics.BitmapFactory
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.teldavia.courier.R
import com.teldavia.courier.model.CourierAction
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.PhotoAngle

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The closing flag changes the title, the button label and the footer note. localOnly only picks
 * the footer note, and only when closing is false.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InspectionScreen(
    state: CourierUiState,
    onAction: (CourierAction) -> Unit,
    localOnly: Boolean = true,
    closing: Boolean = false,
    onSubmitClosing: (() -> Unit)? = null,
) {
    // The system back gesture sends the same CloseInspection action as the toolbar arrow, so both
    // ways out go through one handler.
    BackHandler { onAction(CourierAction.CloseInspection) }
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(if (closing) R.string.closing_title else R.string.bag_check_title)) },
                navigationIcon = {
                    IconButton(onClick = { onAction(CourierAction.CloseInspection) }) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
                    }
                },
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
                Column(
                    modifier = Modifier
                        .navigationBarsPadding()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Counts captured photos against the total number of angles, for example "2"
                    // of "4" when two of the four angles are done.
                    Text(
                        text = stringResource(
                            R.string.bag_check_progress,
                            state.capturedPhotos.size,
                            PhotoAngle.entries.size,
                        ),
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The fraction is captured over total, so 2 of 4 gives 0.5 and all four gives
                    // 1.0. Passing it as a lambda means it is read when the indicator draws.
                    LinearProgressIndicator(
                        progress = {
                            state.capturedPhotos.size.toFloat() / PhotoAngle.entries.size
                        },
                        modifier = Modifier.fillMaxWidth(),
                    )
                    // The click goes to onSubmitClosing only when the inspection is complete and
                    // that callback exists. Otherwise a complete inspection sends CloseInspection
                    // and an incomplete one sends ContinuePhotos. The test tag follows the same
                    // completeness split.
                    Button(
                        onClick = {
                            if (state.inspectionComplete && onSubmitClosing != null) {
                                onSubmitClosing()
                            } else {
                                onAction(
                                    if (state.inspectionComplete) CourierAction.CloseInspection
                                    else CourierAction.ContinuePhotos,
                                )
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .testTag(if (state.inspectionComplete) "save-inspection" else "continue-photos"),
                    ) {
                        // Branch order matters here. The closing check must come before the plain
                        // completeness check, or a closing inspection would show the
                        // save-for-later label. The empty check only decides between "begin" and
                        // "continue" wording once the inspection is incomplete.
                        Text(
                            stringResource(
                                when {
                                    state.inspectionComplete && closing -> R.string.closing_submit
                                    state.inspectionComplete -> R.string.save_for_later
                                    state.capturedPhotos.isEmpty() -> R.string.begin_photos
                                    else -> R.string.continue_photos
                                },
                            ),
                        )
                    }
                }
            }
        },
    ) { padding ->
        BoxWithConstraints(modifier = Modifier.fillMaxSize().padding(padding)) {
            // One column on narrow screens or with a large font scale
            val columns = if (maxWidth < 360.dp || LocalDensity.current.fontScale > 1.3f) 1 else 2
            // Below 400dp of height, each slot switches to a row with a fixed 80dp thumbnail. This
            // keeps a slot from taking up most of a short screen.
            val compact = maxHeight < 400.dp
            LazyColumn(
                modifier = Modifier.testTag("inspection-list"),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                // The header hint switches to review wording once every photo is complete.
                item {
                    Text(
                        text = stringResource(
                            if (state.inspectionComplete) R.string.review_photos_hint else R.string.bag_check_subtitle,
                        ),
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Angles are grouped into rows of `columns` items. With the four angles, two
                // columns give two rows of two, and one column gives four rows of one. Each row's
                // key is the name of its first angle, which is unique because each angle falls in
                // exactly one chunk.
                PhotoAngle.entries.chunked(columns).forEach { rowAngles ->
                    item(key = rowAngles.first().name) {
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            rowAngles.forEach { angle ->
                                val path = state.photoPaths[angle]
                                // The slot's thumbnail, tick and caption come from photoPaths (a
                                // null path means not captured). The click action is chosen from
                                // capturedPhotos.
                                PhotoSlot(
                                    angle = angle,
                                    path = path,
                                    modifier = Modifier.weight(1f),
                                    compact = compact,
                                    onClick = {
                                        onAction(
                                            if (angle in state.capturedPhotos) {
                                                // A photo that is already captured opens for review
                                                // rather than being retaken.
                                                CourierAction.ReviewPhoto(angle)
                                            } else {
                                                CourierAction.CapturePhoto(angle)
                                            },
                                        )
                                    },
                                )
                            }
                        }
                    }
                }
                // The footer note sits after all the photo rows, so it scrolls with the list.
                item {
                    Text(
                        text = stringResource(
                            when {
                                // closing takes priority over localOnly, so a closing inspection
                                // always shows the closing note.
                                closing -> R.string.closing_capture_note
                                localOnly -> R.string.inspection_local_note
                                else -> R.string.work_inspection_note
                            },
                        ),
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * A clickable card for one angle. The test tag is built from the enum name, for example
 * "photo-Front".
 */
@Composable
private fun PhotoSlot(
    angle: PhotoAngle,
    path: String?,
    modifier: Modifier,
    compact: Boolean,
    onClick: () -> Unit,
) {
    Card(
        onClick = onClick,
        modifier = modifier.testTag("photo-${angle.name}"),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer,
        ),
    ) {
        // In compact mode the thumbnail and caption sit side by side. In the normal mode they
        // stack, with the thumbnail filling the card's width.
        if (compact) {
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 88.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                PhotoThumbnail(path = path, modifier = Modifier.size(80.dp))
                PhotoCaption(angle = angle, captured = path != null, modifier = Modifier.weight(1f))
            }
        } else {
            // The aspect ratio is width over height, so a slot 162dp wide gets a thumbnail about
            // 120dp tall.
            PhotoThumbnail(path = path, modifier = Modifier.fillMaxWidth().aspectRatio(1.35f))
            PhotoCaption(angle = angle, captured = path != null, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Shows the decoded photo cropped to fill the box, or a camera icon when no bitmap is available.
 */
@Composable
private fun PhotoThumbnail(path: String?, modifier: Modifier) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center,
    ) {
        // bitmap is a delegated property, so it cannot be smart-cast after the null check. That is
        // why the Image call uses `!!`.
        val bitmap by inspectionBitmap(path)
        if (bitmap != null) {
            Image(
                bitmap = bitmap!!,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // The placeholder shows for a null path, while a decode is still running, and when
            // decoding fails and returns null.
            Icon(
                Icons.Default.CameraAlt,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun PhotoCaption(angle: PhotoAngle, captured: Boolean, modifier: Modifier) {
    Row(
        modifier = modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = stringResource(angle.labelRes),
                style = MaterialTheme.typography.titleMedium,
            )
            Text(
                text = stringResource(
                    if (captured) R.string.view_photo else R.string.take_photo,
                ),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        if (captured) {
            Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.tertiary,
            )
        }
    }
}

/**
 * produceState restarts its block whenever path or sampleSize changes. It cancels any decode still
 * running for the old values.
 */
@Composable
fun inspectionBitmap(path: String?, sampleSize: Int = 4): State<ImageBitmap?> = produceState<ImageBitmap?>(
    initialValue = null,
    path,
    sampleSize,
) {
    // Clearing the value first stops the previous path's bitmap from showing while the new file
    // decodes.
    value = null
    // Decoding runs on the IO dispatcher so that file reads and bitmap decoding stay off the main
    // thread.
    value = withContext(Dispatchers.IO) {
        path?.let {
            // An inSampleSize of 4 decodes at a quarter of the width and height. A 4000x3000 photo
            // becomes 1000x750, which is one sixteenth of the pixels.
            val opts = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            // decodeFile returns null for an unreadable or non-image file, and that null state
            // leaves the placeholder in place.
            BitmapFactory.decodeFile(it, opts)?.asImageBitmap()
        }
    }
}

/**
 * The when has no else branch, so it covers every PhotoAngle. Adding a new angle will not compile
 * until it gets a label here.
 */
val PhotoAngle.labelRes: Int
    get() = when (this) {
        PhotoAngle.Front -> R.string.photo_front
        PhotoAngle.Back -> R.string.photo_back
        PhotoAngle.Screen -> R.string.photo_screen
        PhotoAngle.Inside -> R.string.photo_inside
    }
