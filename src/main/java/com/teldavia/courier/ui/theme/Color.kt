package com.teldavia.courier.ui.theme

import androidx.compose.ui.graphics.Color

// Brand palette: near-black ink, warm off-white and a yellow accent.

val PixelYellowBright = Color(0xFFE6EB00)  // accent: primary in dark mode
val PixelBlack = Color(0xFF141414)         // ink: text and primary in light mode
val PixelWhite = Color(0xFFFAFAF7)         // warm off-white: light-mode background

// Surface, outline and error tones for the light and dark schemes.
val PixelSurfaceLight = Color(0xFFFFFFFF)
/**
 * Every value is ARGB with a leading FF, so all tones are fully opaque. The dark surface sits
 * slightly above the 0D0D0D dark background.
 */
val PixelSurfaceDark = Color(0xFF171717)
val PixelSurfaceVariantLight = Color(0xFFF0F0EB)
val PixelSurfaceVariantDark = Color(0xFF242424)

val PixelOutlineLight = Color(0xFFDADAD3)
val PixelOutlineDark = Color(0xFF3A3A3A)

/**
 * The dark-mode error is a pale tone so it stays readable on the dark surfaces.
 */
val PixelErrorLight = Color(0xFFBA1A1A)
val PixelErrorDark = Color(0xFFFFB4AB)
