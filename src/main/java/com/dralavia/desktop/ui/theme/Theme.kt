/*
 * Builds the desktop app's Material 3 theme from two fixed colour schemes and a typography set
 * that puts every text style in the bundled Lora font files. DralaViaTheme picks light or dark
 * from a ThemeMode and wraps content in MaterialTheme. The helper composables below read the
 * scheme back from MaterialTheme, so they only reflect this palette when called inside content
 * passed to DralaViaTheme. isAppDark infers darkness from the background's luminance rather than
 * from the mode.
 */
package com.dralavia.desktop.ui.theme

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.platform.Font
import androidx.compose.ui.unit.dp

import com.dralavia.desktop.ThemeMode

// ── DralaVia palette ──────────────────────────────────────────────────────────
val PaperBeige    = Color(0xFFF8F8F5)
val PureWhite     = Color(0xFFFFFFFF)
val CharcoalBlack = Color(0xFF1E1E1E)
val OutlineBeige  = Color(0xFFE5E5E0)

/**
 * In the dark palette the background is pure black, while surfaces use DeepSurface, one step
 * lighter, so surfaces stand apart from the background.
 */
val AmoledBlack   = Color(0xFF000000)
val DeepSurface   = Color(0xFF121212)
val PureWhiteText = Color(0xFFF5F5F5)
val OutlineDark   = Color(0xFF2C2C2C)

// Status colours
val StatusGreen = Color(0xFF2E9E5B)
/**
 * Of the status colours, only StatusRed is wired into the schemes, as error in both; the others
 * are plain constants.
 */
val StatusBlue  = Color(0xFF3B82F6)
val StatusAmber = Color(0xFFE0A100)
val StatusRed   = Color(0xFFDC4B4B)
val StatusGrey  = Color(0xFF8A8A85)

/**
 * Every surfaceContainer tier except Highest is PureWhite, so containers render white on the
 * PaperBeige background; Highest falls back to beige.
 */
private val LightColors = lightColorScheme(
    primary                = CharcoalBlack,
    onPrimary              = Color.White,
    primaryContainer       = OutlineBeige,
    onPrimaryContainer     = CharcoalBlack,
    secondary              = CharcoalBlack,
    onSecondary            = Color.White,
    secondaryContainer     = OutlineBeige,
    onSecondaryContainer   = CharcoalBlack,
    background             = PaperBeige,
    onBackground           = CharcoalBlack,
    surface                = PureWhite,
    onSurface              = CharcoalBlack,
    surfaceVariant         = PaperBeige,
    onSurfaceVariant       = Color(0xFF5A5A55),
    error                  = StatusRed,
    outline                = OutlineBeige,
    outlineVariant         = OutlineBeige,
    surfaceContainer       = PureWhite,
    surfaceContainerHigh   = PureWhite,
    surfaceContainerHighest = PaperBeige,
    surfaceContainerLow    = PureWhite,
)

/**
 * Mirrors the light scheme slot for slot. isAppDark tells the two apart by background luminance:
 * AmoledBlack gives 0, below the 0.5 cutoff, while PaperBeige is close to 1.
 */
private val DarkColors = darkColorScheme(
    primary                = PureWhiteText,
    onPrimary              = Color.Black,
    primaryContainer       = OutlineDark,
    onPrimaryContainer     = PureWhiteText,
    secondary              = PureWhiteText,
    onSecondary            = Color.Black,
    secondaryContainer     = OutlineDark,
    onSecondaryContainer   = PureWhiteText,
    background             = AmoledBlack,
    onBackground           = PureWhiteText,
    surface                = DeepSurface,
    onSurface              = PureWhiteText,
    surfaceVariant         = AmoledBlack,
    onSurfaceVariant       = Color(0xFFB0B0AA),
    error                  = StatusRed,
    outline                = OutlineDark,
    outlineVariant         = OutlineDark,
    surfaceContainer       = DeepSurface,
    surfaceContainerHigh   = DeepSurface,
    surfaceContainerHighest = OutlineDark,
    surfaceContainerLow    = DeepSurface,
)

// ── Lora typography ───────────────────────────────────────────────────────────
private val Lora = FontFamily(
    Font("font/lora_400.ttf", FontWeight.Normal),
    Font("font/lora_500.ttf", FontWeight.Medium),
    Font("font/lora_600.ttf", FontWeight.SemiBold),
    Font("font/lora_700.ttf", FontWeight.Bold),
)

/**
 * Starts from Material's default Typography, so sizes, weights and line heights stay at their
 * defaults and only the font family changes.
 */
private val AppTypography = Typography().withFamily(Lora)

// ── Theme entry point ─────────────────────────────────────────────────────────
@Composable
fun DralaViaTheme(mode: ThemeMode, content: @Composable () -> Unit) {
    // SYSTEM follows the OS setting through isSystemInDarkTheme, while LIGHT and DARK ignore it.
    val dark = when (mode) {
        ThemeMode.SYSTEM -> isSystemInDarkTheme()
        ThemeMode.LIGHT  -> false
        ThemeMode.DARK   -> true
    }
    // Only colours and typography are overridden; shapes come from the surrounding MaterialTheme
    // defaults.
    MaterialTheme(
        colorScheme = if (dark) DarkColors else LightColors,
        typography  = AppTypography,
        content     = content,
    )
}

// ── Convenience helpers (consumed by composables) ─────────────────────────────
/** True when the active colour scheme is dark. */
@Composable
fun isAppDark(): Boolean = MaterialTheme.colorScheme.background.luminance() < 0.5f

/** Surface fill for cards. Dark → black, Light → white. */
@Composable
fun cardColor() = if (isAppDark()) Color.Black else Color.White

/** 1dp outline border for cards. */
@Composable
fun cardBorder() = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)

// ── Internal extension ────────────────────────────────────────────────────────
private fun Typography.withFamily(fontFamily: FontFamily): Typography {
    // This local extension captures the outer fontFamily parameter and replaces just that field on
    // each style.
    fun TextStyle.withFF() = copy(fontFamily = fontFamily)
    // Each of the fifteen Material 3 text styles is listed explicitly, and any style missing from
    // this copy call would keep the default font family.
    return copy(
        displayLarge   = displayLarge.withFF(),
        displayMedium  = displayMedium.withFF(),
        displaySmall   = displaySmall.withFF(),
        headlineLarge  = headlineLarge.withFF(),
        headlineMedium = headlineMedium.withFF(),
        headlineSmall  = headlineSmall.withFF(),
        titleLarge     = titleLarge.withFF(),
        titleMedium    = titleMedium.withFF(),
        titleSmall     = titleSmall.withFF(),
        bodyLarge      = bodyLarge.withFF(),
        bodyMedium     = bodyMedium.withFF(),
        bodySmall      = bodySmall.withFF(),
        labelLarge     = labelLarge.withFF(),
        labelMedium    = labelMedium.withFF(),
        labelSmall     = labelSmall.withFF(),
    )
}
