package com.soltetia.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * All values are ARGB with alpha FF, so every color here is fully opaque.
 */
object SoltetiaColors {
    // Light Mode Base Canvas
    val CanvasWarm = Color(0xFFFAF9F6) // Soft warm white for light mode
    val SurfaceWhite = Color(0xFFFFFFFF)
    val SurfaceMuted = Color(0xFFF2F0EB) // Muted warm off-white
    val InkPrimary = Color(0xFF14171A) // Dark Ink
    val InkSecondary = Color(0xFF4B5563) // Soft Gray-Blue for muted text

    // Accents
    val ForestPrimary = Color(0xFF047857) // Deep grounding green
    val EmeraldAccent = Color(0xFF10B981) // Bright emerald accent

    // Dark Mode Base Canvas
    val DarkCanvas = Color(0xFF0D1117) // Near-black slate
    val DarkSurface = Color(0xFF161B22) // Misty slate surface
    val DarkSurfaceMuted = Color(0xFF21262D) // Darker secondary
    val DarkInkPrimary = Color(0xFFF3F4F6) // White-tinted ink
    val DarkInkSecondary = Color(0xFF9CA3AF) // Soft gray text

    // Material 3 mappings
    val DarkPrimary = Color(0xFF34D399) // Brighter green accent for dark mode
    val DarkOnPrimary = Color(0xFF022C22)
    val DarkPrimaryContainer = Color(0xFF064E3B)
    val DarkOnPrimaryContainer = Color(0xFFA7F3D0)

    /**
     * Same value as the light-mode InkSecondary.
     */
    val DarkOutline = Color(0xFF4B5563)
    val DarkOutlineVariant = Color(0xFF30363D)

    // Heatmap Levels for Light Mode
    val Heat0 = Color(0xFFE5E7EB) // Empty / void level 0
    val Heat1 = Color(0xFFBBF7D0) // Light greenish mint
    val Heat2 = Color(0xFF4ADE80) // Spring green
    /**
     * Same value as EmeraldAccent, and Heat4 matches ForestPrimary, so editing an accent alone
     * leaves the heatmap on the old shade.
     */
    val Heat3 = Color(0xFF10B981) // Vibrant emerald green
    val Heat4 = Color(0xFF047857) // Deep immersive green

    // Frozen state colors
    val FrozenIce = Color(0xFFBAE6FD) // Light sky blue
    val FrozenBorder = Color(0xFF0284C7) // Cobalt border

    // Consolidation gold
    val GoldConsolidation = Color(0xFFD97706) // Amber gold
}
