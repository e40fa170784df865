/*
 * Holds fixed composable lambdas that draw the survey screen's title, a close icon and short text
 * labels, each reading its text from string resources when composed. Lambdas typed with a RowScope
 * receiver fit slots whose content runs in a row scope; the rest take no receiver.
 */
package com.teldavia.courier.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.teldavia.courier.R

@Suppress("ktlint:standard:function-naming")
internal val lambdaTitle: @Composable () -> Unit = @Composable {
    // The title's style comes from the MaterialTheme around the caller, so it follows that theme's
    // typography.
    Text(
        text = stringResource(R.string.survey_title),
        style = MaterialTheme.typography.titleLarge,
    )
}

@Suppress("ktlint:standard:function-naming")
internal val lambdaClose: @Composable () -> Unit = @Composable {
    // The content description gives the icon a spoken label taken from resources.
    Icon(
        imageVector = Icons.Default.Close,
        contentDescription = stringResource(R.string.close),
    )
}

/**
 * The body never uses the RowScope receiver; it is there only so the type fits row-scoped slots.
 */
@Suppress("ktlint:standard:function-naming")
internal val lambdaGpsRefresh: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.gps_refresh))
}

@Suppress("ktlint:standard:function-naming")
internal val lambdaSurveyBack: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.survey_back))
}

/**
 * Unlike the nearby labels, this one has no receiver, so it fits plain composable slots.
 */
@Suppress("ktlint:standard:function-naming")
internal val lambdaUnsaved: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.survey_unsaved))
}

@Suppress("ktlint:standard:function-naming")
internal val lambdaSave: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.survey_save))
}

@Suppress("ktlint:standard:function-naming")
internal val lambdaDiscard: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.survey_discard))
}

@Suppress("ktlint:standard:function-naming")
internal val lambdaWrite: @Composable () -> Unit = @Composable {
    Text(stringResource(R.string.survey_write))
}

@Suppress("ktlint:standard:function-naming")
internal val lambdaClear: @Composable RowScope.() -> Unit = @Composable {
    Text(stringResource(R.string.survey_clear))
}
