/*
 * Holds one habit's settings and progress as an immutable value, with a derived consolidation
 * flag; progress counters start at zero and the goal defaults to HabitDomainEngine's constant.
 */
package com.soltetia.app.domain

import java.time.LocalDate

data class Habit(
    val id: String,
    val userId: String?,
    val desire: String,
    val title: String,
    val intensityType: IntensityType,
    val targetIntensity: Int,
    val intensityUnit: String,
    val frequencyType: FrequencyType,
    val frequencyValue: Int,
    val startedOn: LocalDate,
    val consolidationGoalDays: Int = HabitDomainEngine.CONSOLIDATION_GOAL_DAYS,
    val consolidatedDaysCount: Int = 0,
    val consolidatedAtMs: Long? = null,
    val currentStreak: Int = 0,
    val bestStreak: Int = 0,
    val colorHex: String = "#10B981",
    val isArchived: Boolean = false,
    val reminderEnabled: Boolean = false,
    val reminderHour: Int? = null,
    val reminderMinute: Int? = null,
    val clientUpdatedAtMs: Long,
    val serverVersion: Long = 0L,
    val deletedAtMs: Long? = null,
) {
    /**
     * True when the counted days reach the goal (30 of 30) or any consolidation time is set, even
     * at 3 days; a goal of zero or less makes it true from the start.
     */
    val isConsolidated: Boolean
        get() = consolidatedDaysCount >= consolidationGoalDays || consolidatedAtMs != null
}
