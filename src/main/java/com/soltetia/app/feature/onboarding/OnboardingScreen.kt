package com.soltetia.app.feature.onboarding

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.soltetia.app.AppContainer
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType

private suspend fun saveOnboardingHabit(
    container: AppContainer,
    targetStored: Int,
    unitStored: String,
    onFinished: () -> Unit,
    desire: MutableState<String>,
    title: MutableState<String>,
    intensityType: MutableState<IntensityType>,
    reminderEnabled: MutableState<Boolean>,
    reminderHour: MutableIntState,
    reminderMinute: MutableIntState,
    saving: MutableState<Boolean>,
) {
    // Read before createHabit, so the count excludes the new habit; it is added to today only when
    // two or more habits are already active.
    val count = container.repository.getActiveHabitCount()
    container.repository.createHabit(
        desire = desire.value,
        title = title.value,
        intensityType = intensityType.value,
        target = targetStored,
        unit = unitStored,
        frequency = FrequencyType.DAILY,
        // all seven day bits set
        127,
        addToToday = count >= 2,
        reminderEnabled = reminderEnabled.value,
        reminderHour = if (reminderEnabled.value) reminderHour.intValue else null,
        reminderMinute = if (reminderEnabled.value) reminderMinute.intValue else null,
    )
    // Runs only after createHabit returns; if that throws, onboarding stays incomplete, saving
    // stays true and onFinished is never called.
    container.repository.markOnboardingCompleted()
    saving.value = false
    onFinished()
}
