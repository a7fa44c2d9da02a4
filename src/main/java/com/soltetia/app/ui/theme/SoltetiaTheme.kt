/*
 * Resolves the app's look from a chosen AppThemeStyle and a dark-mode flag, and applies it to
 * composable content. resolveTheme picks a matched Material ColorScheme and SoltetiaPalette from
 * the fixed sets below. SoltetiaTheme provides that palette through LocalSoltetiaPalette, wraps
 * the content in MaterialTheme with the shared typography, and tints the system bars after
 * composition. Every style uses the same typography; only the colors change.
 */
package com.soltetia.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import com.soltetia.app.domain.AppThemeStyle

/**
 * Color roles not named here keep the defaults of lightColorScheme. The outline is a fixed gray,
 * while outlineVariant reuses the lowest heat shade, so the faintest heat cell and thin dividers
 * share one tone.
 */
private val ClassicLightColors = lightColorScheme(
    primary = SoltetiaColors.ForestPrimary,
    onPrimary = Color.White,
    primaryContainer = SoltetiaColors.Heat1,
    onPrimaryContainer = SoltetiaColors.ForestPrimary,
    secondary = SoltetiaColors.EmeraldAccent,
    onSecondary = Color.White,
    background = SoltetiaColors.CanvasWarm,
    onBackground = SoltetiaColors.InkPrimary,
    surface = SoltetiaColors.SurfaceWhite,
    onSurface = SoltetiaColors.InkPrimary,
    surfaceVariant = SoltetiaColors.SurfaceMuted,
    onSurfaceVariant = SoltetiaColors.InkSecondary,
    outline = Color(0xFF9CA3AF),
    outlineVariant = SoltetiaColors.Heat0
)

/**
 * Every role here comes from SoltetiaColors, as in the light scheme. The dark onPrimary is reused
 * for onSecondary, so text on both accents matches.
 */
private val ClassicDarkColors = darkColorScheme(
    primary = SoltetiaColors.DarkPrimary,
    onPrimary = SoltetiaColors.DarkOnPrimary,
    primaryContainer = SoltetiaColors.DarkPrimaryContainer,
    onPrimaryContainer = SoltetiaColors.DarkOnPrimaryContainer,
    secondary = SoltetiaColors.EmeraldAccent,
    onSecondary = SoltetiaColors.DarkOnPrimary,
    background = SoltetiaColors.DarkCanvas,
    onBackground = SoltetiaColors.DarkInkPrimary,
    surface = SoltetiaColors.DarkSurface,
    onSurface = SoltetiaColors.DarkInkPrimary,
    surfaceVariant = SoltetiaColors.DarkSurfaceMuted,
    onSurfaceVariant = SoltetiaColors.DarkInkSecondary,
    outline = SoltetiaColors.DarkOutline,
    outlineVariant = SoltetiaColors.DarkOutlineVariant
)

/**
 * The palette is built from positional arguments, so their order must follow SoltetiaPalette's
 * constructor. Each palette in this file follows the same order: five heat steps, two frozen
 * colors, a gold color, a five-color list, one more color, and a flag.
 */
private val ClassicLightPalette = SoltetiaPalette(
    SoltetiaColors.Heat0,
    SoltetiaColors.Heat1,
    SoltetiaColors.Heat2,
    SoltetiaColors.Heat3,
    SoltetiaColors.Heat4,
    SoltetiaColors.FrozenIce,
    SoltetiaColors.FrozenBorder,
    SoltetiaColors.GoldConsolidation,
    listOf(
        Color(0xFF047857),
        Color(0xFF10B981),
        Color(0xFF34D399),
        Color(0xFFF59E0B),
        Color(0xFF38BDF8)
    ),
    Color(0xFF047857),
    false
)

/**
 * Unlike the light palette, these shades are literal hex values rather than SoltetiaColors
 * entries, so changing SoltetiaColors does not affect the dark classic palette.
 */
private val ClassicDarkPalette = SoltetiaPalette(
    Color(0xFF21262D),
    Color(0xFF064E3B),
    Color(0xFF047857),
    Color(0xFF10B981),
    Color(0xFF34D399),
    Color(0xFF0C4A6E),
    Color(0xFF38BDF8),
    Color(0xFFF59E0B),
    listOf(
        Color(0xFF34D399),
        Color(0xFF10B981),
        Color(0xFFA7F3D0),
        Color(0xFFFBBF24),
        Color(0xFF38BDF8)
    ),
    Color(0xFF0D1117),
    true
)

/**
 * Modern Noir defines only a dark scheme. resolveTheme returns it whatever the darkTheme flag is,
 * so this style stays dark even when the system is in light mode.
 */
private val ModernNoirColors = darkColorScheme(
    primary = Color(0xFFF4F4F5),
    onPrimary = Color(0xFF09090B),
    primaryContainer = Color(0xFF27272A),
    onPrimaryContainer = Color(0xFFFAFAFA),
    secondary = Color(0xFF818CF8),
    onSecondary = Color(0xFF09090B),
    background = Color(0xFF09090B),
    onBackground = Color(0xFFFAFAFA),
    surface = Color(0xFF141418),
    onSurface = Color(0xFFFAFAFA),
    surfaceVariant = Color(0xFF1F1F26),
    onSurfaceVariant = Color(0xFFA1A1AA),
    outline = Color(0xFF3F3F46),
    outlineVariant = Color(0xFF27272A)
)

/**
 * This palette is paired with ModernNoirColors in both light and dark modes. Its boolean is true,
 * matching the dark-only scheme.
 */
private val ModernNoirPalette = SoltetiaPalette(
    Color(0xFF1F1F26),
    Color(0xFF3F3F46),
    Color(0xFF6366F1),
    Color(0xFFA5B4FC),
    Color(0xFFFAFAFA),
    Color(0xFF1E3A8A),
    Color(0xFF60A5FA),
    Color(0xFFFBBF24),
    listOf(
        Color(0xFFFAFAFA),
        Color(0xFF818CF8),
        Color(0xFFA5B4FC),
        Color(0xFFFBBF24),
        Color(0xFF38BDF8)
    ),
    Color(0xFF09090B),
    true
)

/**
 * Blossom keeps the same roles as the classic schemes but uses pink and purple literals. Roles not
 * named fall back to the lightColorScheme defaults.
 */
private val BlossomLightColors = lightColorScheme(
    primary = Color(0xFFDB2777),
    onPrimary = Color.White,
    primaryContainer = Color(0xFFFCE7F3),
    onPrimaryContainer = Color(0xFF9D174D),
    secondary = Color(0xFFA855F7),
    onSecondary = Color.White,
    background = Color(0xFFFFF7FA),
    onBackground = Color(0xFF2D1624),
    surface = Color(0xFFFFFFFF),
    onSurface = Color(0xFF2D1624),
    surfaceVariant = Color(0xFFFCE7F3),
    onSurfaceVariant = Color(0xFF7A546B),
    outline = Color(0xFFF3C6DB),
    outlineVariant = Color(0xFFFBCFE8)
)

/**
 * This is the dark counterpart of BlossomLightColors. It is chosen only when themeStyle is BLOSSOM
 * and darkTheme is true.
 */
private val BlossomDarkColors = darkColorScheme(
    primary = Color(0xFFF472B6),
    onPrimary = Color(0xFF2B0719),
    primaryContainer = Color(0xFF50183B),
    onPrimaryContainer = Color(0xFFFBCFE8),
    secondary = Color(0xFFC084FC),
    onSecondary = Color(0xFF1F0A33),
    background = Color(0xFF160D14),
    onBackground = Color(0xFFFDF2F8),
    surface = Color(0xFF231420),
    onSurface = Color(0xFFFDF2F8),
    surfaceVariant = Color(0xFF331D2E),
    onSurfaceVariant = Color(0xFFD8B4CC),
    outline = Color(0xFF5C3352),
    outlineVariant = Color(0xFF3E2238)
)

/**
 * This palette is paired with BlossomLightColors. Its boolean is false, like the classic light
 * palette.
 */
private val BlossomLightPalette = SoltetiaPalette(
    Color(0xFFFCE7F3),
    Color(0xFFFBCFE8),
    Color(0xFFF472B6),
    Color(0xFFEC4899),
    Color(0xFFBE185D),
    Color(0xFFE0E7FF),
    Color(0xFF818CF8),
    Color(0xFFF59E0B),
    listOf(
        Color(0xFFDB2777),
        Color(0xFFF472B6),
        Color(0xFFA855F7),
        Color(0xFFFB7185),
        Color(0xFFFBBF24)
    ),
    Color(0xFFDB2777),
    false
)

/**
 * This palette is paired with BlossomDarkColors. Its second-to-last color is the same value as the
 * scheme's background.
 */
private val BlossomDarkPalette = SoltetiaPalette(
    Color(0xFF331D2E),
    Color(0xFF50183B),
    Color(0xFF9D174D),
    Color(0xFFEC4899),
    Color(0xFFF9A8D4),
    Color(0xFF312E81),
    Color(0xFFA5B4FC),
    Color(0xFFFBBF24),
    listOf(
        Color(0xFFF472B6),
        Color(0xFFC084FC),
        Color(0xFFFDA4AF),
        Color(0xFFFBBF24),
        Color(0xFFFCE7F3)
    ),
    Color(0xFF160D14),
    true
)

/**
 * Static local: providing a new palette recomposes the whole subtree under the provider, not just
 * the readers. Code outside SoltetiaTheme reads the classic light palette.
 */
val LocalSoltetiaPalette = staticCompositionLocalOf { ClassicLightPalette }

/**
 * The styles not set here keep the Material3 Typography defaults. The negative letter spacing on
 * large headings tightens them; for example, the 28 sp headline is pulled in by half an sp per
 * character.
 */
val SoltetiaTypography = Typography(
    headlineLarge = TextStyle(
        fontWeight = FontWeight.ExtraBold,
        fontSize = 28.sp,
        lineHeight = 34.sp,
        letterSpacing = (-0.5).sp
    ),
    headlineSmall = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 22.sp,
        lineHeight = 28.sp,
        letterSpacing = (-0.3).sp
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
        letterSpacing = (-0.2).sp
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 16.sp,
        lineHeight = 22.sp
    ),
    labelSmall = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 11.sp,
        lineHeight = 14.sp,
        letterSpacing = 0.4.sp
    )
)

/**
 * The color scheme and palette are returned as one pair, so a caller can never mix the colors of
 * one style with the palette of another. Because the when is an expression with no else branch, a
 * new AppThemeStyle value needs its own branch here.
 */
private fun resolveTheme(
    themeStyle: AppThemeStyle,
    darkTheme: Boolean
): Pair<ColorScheme, SoltetiaPalette> = when (themeStyle) {
    // Classic and Blossom each switch between a light set and a dark set on darkTheme. Modern Noir
    // has only one set.
    AppThemeStyle.CLASSIC ->
        if (darkTheme) ClassicDarkColors to ClassicDarkPalette
        else ClassicLightColors to ClassicLightPalette
    AppThemeStyle.MODERN_NOIR ->
        ModernNoirColors to ModernNoirPalette
    AppThemeStyle.BLOSSOM ->
        if (darkTheme) BlossomDarkColors to BlossomDarkPalette
        else BlossomLightColors to BlossomLightPalette
}

/**
 * By default darkTheme follows the system setting when this composes. A caller can pass either
 * flag to force a mode, although Modern Noir ignores it.
 */
@Composable
fun SoltetiaTheme(
    themeStyle: AppThemeStyle = AppThemeStyle.CLASSIC,
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // The pair is resolved again on each recomposition. It only selects among the prebuilt values
    // above and allocates no new schemes.
    val (colorScheme, palette) = resolveTheme(themeStyle, darkTheme)
    val view = LocalView.current

    // isInEditMode is true in the layout preview. Skipping the side effect there keeps the preview
    // from touching a window.
    if (!view.isInEditMode) {
        // Tint the system bars to match the active theme.
        SideEffect {
            // The safe cast yields null when the view's context is not itself an Activity. In that
            // case the bars are left unchanged.
            val window = (view.context as? Activity)?.window
            window?.let {
                it.statusBarColor = palette.statusBarColor.toArgb()
                it.navigationBarColor = colorScheme.background.toArgb()
                WindowCompat.getInsetsController(it, view).apply {
                    // A light appearance means dark bar icons. The status bar takes its icon
                    // contrast from its own fill; the navigation bar, filled with
                    // colorScheme.background, from palette.isDarkSurface.
                    isAppearanceLightStatusBars = palette.statusBarColor.luminance() > 0.5f
                    isAppearanceLightNavigationBars = !palette.isDarkSurface
                }
            }
        }
    }

    // The palette is provided outside MaterialTheme so that content can read both
    // LocalSoltetiaPalette and MaterialTheme values.
    CompositionLocalProvider(LocalSoltetiaPalette provides palette) {
        // MaterialTheme sits inside the palette provider, so the content sees the palette and the
        // Material colors chosen for the same style.
        MaterialTheme(
            colorScheme = colorScheme,
            typography = SoltetiaTypography,
            content = content
        )
    }
}
