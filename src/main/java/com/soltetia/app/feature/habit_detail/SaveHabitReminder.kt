package com.soltetia.app.feature.habit_detail

import androidx.compose.runtime.MutableIntState

import com.soltetia.app.domain.Habit

/**
 * Saves the hour and minute the states hold when this runs, along with checked.
 */
private suspend fun saveHabitReminder(
    container: com.soltetia.app.AppContainer,
    habit: Habit,
    checked: Boolean,
    reminderHour: MutableIntState,
    reminderMinute: MutableIntState
) {
    container.repository.updateHabitReminder(
        habit.id,
        checked,
        reminderHour.intValue,
        reminderMinute.intValue
    )
}
