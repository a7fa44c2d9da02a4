/*
 * Immutable per-habit statistics bundle that pairs a Habit with accumulated intensity,
 * consolidation progress, adherence, frozen days, weekday averages and an eight-week trend.
 */
package com.soltetia.app.domain

data class HabitStatsSummary(
    val habit: Habit,
    val totalIntensityAccumulated: Long,
    val consolidationDaysCompleted: Int,
    val is365MapUnlocked: Boolean,
    val adherence30DaysPercent: Int,
    val averageSessionIntensity: Double,
    val frozenDaysCount: Int,
    val weekdayAverages: List<WeekdayAverage>,
    val weeklyTrend8Weeks: List<WeeklyTrendBar>
)
