/*
 * Holds one weekly bar: a label, a completion ratio and a total intensity.
 */
package com.soltetia.app.domain

data class WeeklyTrendBar(
    val weekLabel: String,
    val completionRatio: Float,
    val totalIntensity: Int,
)
