/*
 * Builds the app's Material 3 theme from two fixed color schemes and a shared typography.
 * PixelCourierTheme picks the dark or light scheme from its darkTheme flag and wraps the content
 * in MaterialTheme, so child composables read colors and type from there. Both schemes map the
 * brand palette onto Material roles and set explicit surface container tones.
 */
package com.teldavia.courier.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Near-black ink is primary on the off-white background. A transparent surfaceTint keeps elevated
 * surfaces from taking on a primary-colored tint, and the surface containers darken step by step
 * from lowest to highest.
 */
private val LightColors = lightColorScheme(
    primary = PixelBlack,
    onPrimary = Color.White,
    primaryContainer = Color(0xFFE8EAE5),
    onPrimaryContainer = PixelBlack,
    secondary = Color(0xFF555D20),
    onSecondary = Color.White,
    secondaryContainer = Color(0xFFE8EAE5),
    onSecondaryContainer = PixelBlack,
    tertiary = Color(0xFF167746),
    onTertiary = Color.White,
    background = PixelWhite,
    onBackground = PixelBlack,
    surface = PixelSurfaceLight,
    onSurface = PixelBlack,
    surfaceVariant = PixelSurfaceVariantLight,
    onSurfaceVariant = Color(0xFF53534E),
    surfaceTint = Color.Transparent,
    error = PixelErrorLight,
    onError = Color.White,
    outline = PixelOutlineLight,
    outlineVariant = Color(0xFFDADAD3),
    surfaceContainerLowest = Color(0xFFFFFFFF),
    surfaceContainerLow = Color(0xFFF5F5EF),
    surfaceContainer = Color(0xFFF0F0E9),
    surfaceContainerHigh = Color(0xFFEAEAE2),
    surfaceContainerHighest = Color(0xFFE3E3DA),
)

/**
 * Roles are swapped here: the yellow accent is primary with black ink on it, and the containers
 * lighten from lowest to highest. Roles left out of either scheme keep the library defaults.
 */
private val DarkColors = darkColorScheme(
    primary = PixelYellowBright,
    onPrimary = PixelBlack,
    primaryContainer = Color(0xFF404500),
    onPrimaryContainer = PixelYellowBright,
    secondary = Color(0xFFD3DC94),
    onSecondary = Color(0xFF292F07),
    secondaryContainer = Color(0xFF3D451C),
    onSecondaryContainer = Color(0xFFE5EAB8),
    tertiary = Color(0xFF5ADE99),
    onTertiary = Color(0xFF00391F),
    background = Color(0xFF0D0D0D),
    onBackground = Color(0xFFF4F4F1),
    surface = PixelSurfaceDark,
    onSurface = Color(0xFFF4F4F1),
    surfaceVariant = PixelSurfaceVariantDark,
    onSurfaceVariant = Color(0xFFC6C6BF),
    surfaceTint = Color.Transparent,
    error = PixelErrorDark,
    onError = Color(0xFF690005),
    outline = PixelOutlineDark,
    outlineVariant = Color(0xFF43443B),
    surfaceContainerLowest = Color(0xFF11120F),
    surfaceContainerLow = Color(0xFF191A16),
    surfaceContainer = Color(0xFF21221D),
    surfaceContainerHigh = Color(0xFF2B2C26),
    surfaceContainerHighest = Color(0xFF35362F),
)

/**
 * The default reads the system setting during composition, so a system dark-mode switch recomposes
 * with the other scheme. Passing darkTheme explicitly forces one scheme.
 */
@Composable
fun PixelCourierTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = pixelTypography,
        content = content
    )
}
