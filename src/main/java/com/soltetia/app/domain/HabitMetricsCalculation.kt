/*
 * Immutable result holding the consolidated-day count, a consolidation flag, and the current and
 * best streaks.
 */
package com.soltetia.app.domain

data class HabitMetricsCalculation(
    val consolidatedDaysCount: Int,
    val shouldMarkConsolidated: Boolean,
    val currentStreak: Int,
    val bestStreak: Int
)
