/*
 * Defines reusable composable slot lambdas for the chat screen; each looks up its string resource
 * when composed, so the text follows the current locale.
 */
package com.teldavia.courier.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

/**
 * The RowScope receiver matches row-based content slots, such as a Button's content.
 */
private val chatLatestText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.chat_latest))
}

/**
 * This slot has no RowScope receiver, so it fits plain composable slots; the content description
 * gives screen readers a label for the icon.
 */
private val addPhotoIcon: @Composable () -> Unit = {
    Icon(Icons.Default.AddPhotoAlternate, contentDescription = stringResource(R.string.chat_add_photo))
}

private val closeText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.close))
}

private val loadPhotoText: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.chat_load_photo))
}
