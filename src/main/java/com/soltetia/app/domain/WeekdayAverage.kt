/*
 * Pairs a day of the week with an average ratio.
 */
package com.soltetia.app.domain

import java.time.DayOfWeek

data class WeekdayAverage(
    val dayOfWeek: DayOfWeek,
    val averageRatio: Float,
)
