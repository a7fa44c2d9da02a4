/*
 * Holds one set of heatmap, frozen, gold and confetti colors, and maps a cell's level and frozen
 * flag to its color.
 */
package com.soltetia.app.ui.theme

import androidx.compose.ui.graphics.Color

data class SoltetiaPalette(
    val heat0: Color,
    val heat1: Color,
    val heat2: Color,
    val heat3: Color,
    val heat4: Color,
    val frozen: Color,
    val frozenBorder: Color,
    val goldConsolidation: Color,
    val confettiColors: List<Color>,
    val statusBarColor: Color,
    val isDarkSurface: Boolean
) {
    /**
     * A frozen cell gets the frozen color whatever its level; any level outside 1 to 4, such as 0,
     * -1 or 7, falls back to heat0.
     */
    fun colorForLevel(level: Int, isFrozen: Boolean): Color {
        if (isFrozen) return frozen
        return when (level) {
            1 -> heat1
            2 -> heat2
            3 -> heat3
            4 -> heat4
            else -> heat0
        }
    }
}
