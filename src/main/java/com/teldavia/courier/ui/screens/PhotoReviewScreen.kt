/*
 * Shows a swipeable review of the captured photos, one page per captured angle, in the declaration
 * order of PhotoAngle rather than capture order. The pager opens on the state's reviewAngle, and
 * the page it settles on is reported back as ReviewPhoto, so that value follows the user's
 * swiping. The close button and the system back gesture both send ClosePhotoReview. The bottom bar
 * moves the pager one page at a time and sends CapturePhoto for the angle on screen. Nothing is
 * drawn when no photo has been captured.
 */
package com.teldavia.courier.ui.screens

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.teldavia.courier.R
import com.teldavia.courier.model.CourierAction
import com.teldavia.courier.model.CourierUiState
import com.teldavia.courier.model.PhotoAngle
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
fun PhotoReviewScreen(
    state: CourierUiState,
    onAction: (CourierAction) -> Unit,
) {
    // Filtering the enum entries fixes the page order: if only the third and first declared angles
    // are captured, page 0 is the first declared angle and page 1 the third.
    val angles = PhotoAngle.entries.filter { it in state.capturedPhotos }
    // Returning before the pager state is created keeps every angles[...] index below from running
    // on an empty list.
    if (angles.isEmpty()) return
    // indexOf gives -1 when reviewAngle is not among the captured angles, and coerceAtLeast turns
    // that into page 0; pageCount is a lambda, so the pager reads the current list size.
    val pagerState = rememberPagerState(
        initialPage = angles.indexOf(state.reviewAngle).coerceAtLeast(0),
        pageCount = { angles.size },
    )
    val scope = rememberCoroutineScope()
    // currentPage changes part way through a drag, so the title and the retake target follow the
    // page that is mostly in view, not the one last settled.
    val angle = angles[pagerState.currentPage]

    // Keyed on settledPage, this runs once on entry and then only when a swipe or arrow scroll
    // comes to rest, not on every drag frame. Its first run can report a different angle from
    // reviewAngle when the start page was coerced to 0.
    LaunchedEffect(pagerState.settledPage) {
        onAction(CourierAction.ReviewPhoto(angles[pagerState.settledPage]))
    }
    BackHandler {
        onAction(CourierAction.ClosePhotoReview)
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(angle.labelRes)) },
                navigationIcon = {
                    IconButton(
                        onClick = { onAction(CourierAction.ClosePhotoReview) },
                        modifier = Modifier.testTag("close-review"),
                    ) {
                        Icon(Icons.Filled.Close, contentDescription = null)
                    }
                },
            )
        },
        bottomBar = {
            Surface(color = MaterialTheme.colorScheme.surfaceContainerLow) {
                Column(modifier = Modifier.navigationBarsPadding().padding(16.dp)) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // animateScrollToPage suspends, so it is launched in the remembered scope.
                        // The enabled checks keep the target page within 0..lastIndex.
                        IconButton(
                            onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage - 1) } },
                            enabled = pagerState.currentPage > 0,
                            modifier = Modifier.testTag("previous-photo"),
                        ) { Icon(Icons.Filled.ArrowBack, contentDescription = null) }
                        // The pager index is 0-based, so with three captured angles page 0 is
                        // shown as 1 of 3.
                        Text(stringResource(R.string.photo_page, pagerState.currentPage + 1, angles.size))
                        IconButton(
                            onClick = { scope.launch { pagerState.animateScrollToPage(pagerState.currentPage + 1) } },
                            enabled = pagerState.currentPage < angles.lastIndex,
                            modifier = Modifier.testTag("next-photo"),
                        ) { Icon(Icons.AutoMirrored.Filled.ArrowForward, contentDescription = null) }
                    }
                    // The retake uses the angle derived from currentPage, which is the page
                    // currently in view.
                    Button(
                        onClick = { onAction(CourierAction.CapturePhoto(angle)) },
                        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp).testTag("retake-photo"),
                    ) { Text(stringResource(R.string.retake_photo)) }
                }
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(innerPadding),
        ) {
            Text(
                text = stringResource(R.string.swipe_photos_hint),
                modifier = Modifier.padding(16.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
            // Keying pages by angle name keeps each photo tied to its angle even if the set of
            // captured angles changes while the screen is shown.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.weight(1f).fillMaxWidth().testTag("photo-pager"),
                key = { angles[it].name },
            ) { page ->
                Box(
                    modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    val path = state.photoPaths[angles[page]]
                    val bitmap = inspectionBitmap(path, 1).value
                    // When no bitmap value is available the box stays empty and no image is
                    // placed.
                    bitmap?.let {
                        Image(
                            bitmap = it,
                            contentDescription = stringResource(angles[page].labelRes),
                            modifier = Modifier.fillMaxSize(),
                            contentScale = ContentScale.Fit,
                        )
                    }
                }
            }
        }
    }
}
