/*
 * Maps one row of the habits table to a Room entity whose fields the insert and update adapters
 * bind in declaration order, so a field added, removed or reordered here must match their SQL and
 * bind indexes.
 */
package com.soltetia.app.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.soltetia.app.domain.HabitDomainEngine

/**
 * Only id, userId, desire, title, the intensity and frequency fields, startedOn and
 * clientUpdatedAtMs have no default. The Int columns is_archived and reminder_enabled start at 0,
 * colorHex has a fixed default, and consolidated_at_ms, reminder_hour, reminder_minute and
 * deleted_at_ms start as null.
 */
@Entity(tableName = "habits")
data class HabitEntity(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "user_id")
    val userId: String?,
    val desire: String,
    val title: String,
    @ColumnInfo(name = "intensity_type")
    val intensityType: String,
    @ColumnInfo(name = "target_intensity")
    val targetIntensity: Int,
    @ColumnInfo(name = "intensity_unit")
    val intensityUnit: String,
    @ColumnInfo(name = "frequency_type")
    val frequencyType: String,
    @ColumnInfo(name = "frequency_value")
    val frequencyValue: Int,
    @ColumnInfo(name = "started_on")
    val startedOn: String,
    @ColumnInfo(name = "consolidation_goal_days")
    val consolidationGoalDays: Int = HabitDomainEngine.CONSOLIDATION_GOAL_DAYS,
    @ColumnInfo(name = "consolidated_days_count")
    val consolidatedDaysCount: Int = 0,
    @ColumnInfo(name = "consolidated_at_ms")
    val consolidatedAtMs: Long? = null,
    @ColumnInfo(name = "current_streak")
    val currentStreak: Int = 0,
    @ColumnInfo(name = "best_streak")
    val bestStreak: Int = 0,
    @ColumnInfo(name = "color_hex")
    val colorHex: String = "#10B981",
    @ColumnInfo(name = "is_archived")
    val isArchived: Int = 0,
    @ColumnInfo(name = "reminder_enabled")
    val reminderEnabled: Int = 0,
    @ColumnInfo(name = "reminder_hour")
    val reminderHour: Int? = null,
    @ColumnInfo(name = "reminder_minute")
    val reminderMinute: Int? = null,
    @ColumnInfo(name = "client_updated_at_ms")
    val clientUpdatedAtMs: Long,
    @ColumnInfo(name = "server_version")
    val serverVersion: Long = 0L,
    @ColumnInfo(name = "deleted_at_ms")
    val deletedAtMs: Long? = null,
)
