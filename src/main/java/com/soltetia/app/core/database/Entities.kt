/*
 * Converts between Room row classes and domain models, storing enums by their constant names,
 * dates as ISO text and booleans as 1 or 0. Habits and daily logs convert in both directions,
 * field for field. Timer and app-state rows are only read into domain form here. Reading throws if
 * a stored enum name or date text no longer parses.
 */
package com.soltetia.app.core.database

import com.soltetia.app.core.i18n.SupportedLocale
import com.soltetia.app.domain.ActiveTimerSnapshot
import com.soltetia.app.domain.ActiveTimerStatus
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.domain.DailyLogStatus
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.Habit
import com.soltetia.app.domain.HabitDailyLog
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.UnlockSource

import java.time.LocalDate

/**
 * IntensityType.valueOf and FrequencyType.valueOf throw IllegalArgumentException on a name that
 * matches no constant, and LocalDate.parse throws on text not in yyyy-MM-dd form. The two flags
 * test for exactly 1, so a stored 2 reads as false.
 */
fun HabitEntity.toDomain(): Habit = Habit(
    id = id, userId = userId, desire = desire, title = title,
    intensityType = IntensityType.valueOf(intensityType),
    targetIntensity = targetIntensity, intensityUnit = intensityUnit,
    frequencyType = FrequencyType.valueOf(frequencyType), frequencyValue = frequencyValue,
    startedOn = LocalDate.parse(startedOn), consolidationGoalDays = consolidationGoalDays,
    consolidatedDaysCount = consolidatedDaysCount, consolidatedAtMs = consolidatedAtMs,
    currentStreak = currentStreak, bestStreak = bestStreak, colorHex = colorHex,
    isArchived = isArchived == 1, reminderEnabled = reminderEnabled == 1,
    reminderHour = reminderHour, reminderMinute = reminderMinute,
    clientUpdatedAtMs = clientUpdatedAtMs, serverVersion = serverVersion, deletedAtMs = deletedAtMs
)

fun Habit.toEntity(): HabitEntity = HabitEntity(
    id = id, userId = userId, desire = desire, title = title,
    intensityType = intensityType.name, targetIntensity = targetIntensity,
    intensityUnit = intensityUnit, frequencyType = frequencyType.name,
    frequencyValue = frequencyValue, startedOn = startedOn.toString(),
    consolidationGoalDays = consolidationGoalDays,
    consolidatedDaysCount = consolidatedDaysCount, consolidatedAtMs = consolidatedAtMs,
    currentStreak = currentStreak, bestStreak = bestStreak, colorHex = colorHex,
    isArchived = if (isArchived) 1 else 0,
    reminderEnabled = if (reminderEnabled) 1 else 0,
    reminderHour = reminderHour, reminderMinute = reminderMinute,
    clientUpdatedAtMs = clientUpdatedAtMs, serverVersion = serverVersion,
    deletedAtMs = deletedAtMs
)

/**
 * status and unlockSource must hold DailyLogStatus and UnlockSource constant names, or valueOf
 * throws.
 */
fun HabitDailyLogEntity.toDomain(): HabitDailyLog = HabitDailyLog(
    id = id, habitId = habitId, userId = userId, logDate = LocalDate.parse(logDate),
    loggedIntensity = loggedIntensity, manualIntensity = manualIntensity,
    timerIntensitySeconds = timerIntensitySeconds, targetSnapshot = targetSnapshot,
    intensityLevel = intensityLevel, status = DailyLogStatus.valueOf(status),
    unlockSource = UnlockSource.valueOf(unlockSource), notes = notes,
    clientUpdatedAtMs = clientUpdatedAtMs, serverVersion = serverVersion
)

/**
 * logDate is written as ISO text, so the unique index on userId, habitId and logDate compares days
 * by exact text.
 */
fun HabitDailyLog.toEntity(): HabitDailyLogEntity = HabitDailyLogEntity(
    id = id, habitId = habitId, userId = userId, logDate = logDate.toString(),
    loggedIntensity = loggedIntensity, manualIntensity = manualIntensity,
    timerIntensitySeconds = timerIntensitySeconds, targetSnapshot = targetSnapshot,
    intensityLevel = intensityLevel, status = status.name,
    unlockSource = unlockSource.name, notes = notes,
    clientUpdatedAtMs = clientUpdatedAtMs, serverVersion = serverVersion
)

/**
 * The column named state feeds the status field and must hold an ActiveTimerStatus constant name.
 */
fun ActiveTimerStateEntity.toDomain(): ActiveTimerSnapshot = ActiveTimerSnapshot(
    habitId = habitId,
    status = ActiveTimerStatus.valueOf(state),
    startedWallClockMs = startedWallClockMs,
    startedElapsedRealtimeMs = startedElapsedRealtimeMs,
    accumulatedSecondsBeforePause = accumulatedSecondsBeforePause,
    updatedAtMs = updatedAtMs
)

/**
 * Locale and theme go through their own fromCode lookups rather than valueOf. The three flag
 * columns read true only when they equal 1.
 */
fun LocalAppStateEntity.toDomain(): LocalAppState = LocalAppState(
    localDeviceId = localDeviceId,
    loggedInUserId = loggedInUserId,
    loggedInEmail = loggedInEmail,
    preferredLocale = SupportedLocale.fromCode(preferredLocale),
    localeConfirmedOnRegister = localeConfirmedOnRegister == 1,
    lastPullServerVersion = lastPullServerVersion,
    isProCached = isProCached == 1,
    proEntitlementUntilMs = proEntitlementUntilMs,
    proMonthlyFreezesRemaining = proMonthlyFreezesRemaining,
    extraHabitCredits = extraHabitCredits,
    weekEditUnlockedUntilMs = weekEditUnlockedUntilMs,
    themeStyle = AppThemeStyle.fromCode(themeStyle),
    onboardingCompleted = onboardingCompleted == 1
)
