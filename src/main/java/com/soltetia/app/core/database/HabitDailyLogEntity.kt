/*
 * Room table holding one habit's record for one day, keyed by a string id.
 */
package com.soltetia.app.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * SQLite treats NULLs as distinct in unique indexes, so rows with a null userId never collide on
 * this index.
 */
@Entity(
    tableName = "habit_daily_logs",
    indices = [Index(value = ["userId", "habitId", "logDate"], unique = true), Index("habitId")]
)
data class HabitDailyLogEntity(
    @PrimaryKey val id: String,
    val habitId: String,
    val userId: String?,
    val logDate: String,
    val loggedIntensity: Int,
    val manualIntensity: Int,
    val timerIntensitySeconds: Int,
    val targetSnapshot: Int,
    val intensityLevel: Int,
    val status: String,
    val unlockSource: String = "LIVE",
    val notes: String? = null,
    val clientUpdatedAtMs: Long,
    val serverVersion: Long = 0
)
