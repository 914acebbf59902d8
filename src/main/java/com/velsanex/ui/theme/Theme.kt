/*
 * Defines the app's color palette and a Compose theme wrapper that applies a Material 3 light or
 * dark color scheme with default typography. PhoneLinkTheme picks the scheme from its darkTheme
 * flag, which defaults to the system setting, and hands the content to MaterialTheme so every
 * descendant reads these colors.
 */
package com.velsanex.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val Blue500 = Color(0xFF4F6BF6)
val Blue700 = Color(0xFF2F45C5)
val BlueContainer = Color(0xFFE2E7FF)
val Teal600 = Color(0xFF0F9B86)
val TealContainer = Color(0xFFCDF0EA)
val GreenOk = Color(0xFF2E7D32)
val RedBad = Color(0xFFC62828)
val AmberWarn = Color(0xFFF9A825)

val BgSoft = Color(0xFFF6F7FB)          // 页面底（极淡蓝灰）
val TextSecondary = Color(0xFF6B7280)

/**
 * Blue tokens fill the primary roles and teal the secondary ones; any role not listed falls back
 * to the Material 3 light defaults.
 */
private val LightColors = lightColorScheme(
    primary = Blue500,
    onPrimary = Color.White,
    primaryContainer = BlueContainer,
    onPrimaryContainer = Blue700,
    secondary = Teal600,
    onSecondary = Color.White,
    secondaryContainer = TealContainer,
    background = BgSoft,
    onBackground = Color(0xFF1A1C23),
    surface = Color.White,
    onSurface = Color(0xFF1A1C23),
    surfaceVariant = Color(0xFFF1F3FA),
    onSurfaceVariant = TextSecondary,
    error = RedBad,
    outline = Color(0xFFD6DAE4),
)

/**
 * Only primary and secondary roles are set here, so background, surface, error and outline take
 * Material 3 dark defaults, and BgSoft and RedBad never apply in dark mode.
 */
private val DarkColors = darkColorScheme(
    primary = Color(0xFFB0BEFB),
    onPrimary = Color(0xFF12206B),
    primaryContainer = Color(0xFF1F2C6B),
    secondary = Color(0xFF6FE0CD),
    onSecondary = Color(0xFF04362F),
)

/**
 * A no-argument Typography is the stock Material 3 type scale.
 */
val AppTypography = Typography()

@Composable
fun PhoneLinkTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColors else LightColors,
        typography = AppTypography,
        content = content,
    )
}
