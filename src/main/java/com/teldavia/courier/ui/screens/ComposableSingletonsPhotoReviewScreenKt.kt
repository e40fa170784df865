/*
 * Keeps fixed composable lambdas for photo review: three icons and one label. Each looks up its
 * text with stringResource when it is composed, so the current locale applies. As object vals,
 * each lambda is built once and the same instance is passed on every use.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

object ComposableSingletonsPhotoReviewScreenKt {
    internal val backToPhotosIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.back_to_photos)
        )
    }

    /**
     * Uses the same back arrow as backToPhotosIcon, and only the content description read by
     * screen readers differs.
     */
    internal val previousPhotoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(R.string.previous_photo)
        )
    }

    internal val nextPhotoIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowForward,
            contentDescription = stringResource(R.string.next_photo)
        )
    }

    /**
     * The RowScope receiver matches the content slot of a Material Button.
     */
    internal val retakePhotoLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.retake_photo))
    }
}
