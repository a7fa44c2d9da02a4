/*
 * Holds one immutable record of a habit's progress on a single date; only unlockSource, notes and
 * serverVersion have defaults.
 */
package com.soltetia.app.domain

import java.time.LocalDate

/**
 * Equality and copy use all fourteen properties, so two logs with the same id but different
 * serverVersion values are unequal.
 */
data class HabitDailyLog(
    val id: String,
    val habitId: String,
    val userId: String?,
    val logDate: LocalDate,
    val loggedIntensity: Int,
    val manualIntensity: Int,
    val timerIntensitySeconds: Int,
    val targetSnapshot: Int,
    val intensityLevel: Int,
    val status: DailyLogStatus,
    val unlockSource: UnlockSource = UnlockSource.LIVE,
    val notes: String? = null,
    val clientUpdatedAtMs: Long,
    val serverVersion: Long = 0L
)
