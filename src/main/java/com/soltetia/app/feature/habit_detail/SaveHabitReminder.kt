package com.soltetia.app.feature.habit_detail

import androidx.compose.runtime.MutableIntState

import com.soltetia.app.domain.Habit

/**
 * Saves the hour and minute the states hold when this runs, along with enabled. The repository
 * arms or cancels the alarm to match.
 */
internal suspend fun setReminderEnabled(
    container: com.soltetia.app.AppContainer,
    habit: Habit,
    enabled: Boolean,
    reminderHour: MutableIntState,
    reminderMinute: MutableIntState
) {
    container.repository.updateHabitReminder(
        habit.id,
        enabled,
        reminderHour.intValue,
        reminderMinute.intValue
    )
}

/**
 * Stores a newly picked time; only an enabled reminder shows the picker, so it stays enabled.
 */
internal suspend fun saveReminderTime(
    container: com.soltetia.app.AppContainer,
    habit: Habit,
    hour: Int,
    minute: Int
) {
    container.repository.updateHabitReminder(habit.id, true, hour, minute)
}
