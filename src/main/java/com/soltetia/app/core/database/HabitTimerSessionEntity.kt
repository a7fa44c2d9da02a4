/*
 * Maps rows of habit_timer_sessions, keyed by a string id and indexed on habit, user and log date
 * so lookups by any of those columns can use an index.
 */
package com.soltetia.app.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** One timed stretch of a habit on a given day. */
@Entity(
    tableName = "habit_timer_sessions",
    indices = [Index("habit_id"), Index("user_id"), Index("log_date")]
)
/**
 * Timestamps are in milliseconds and duration in seconds, and nothing here checks that
 * durationSeconds equals endedAtMs minus startedAtMs.
 */
data class HabitTimerSessionEntity(
    @PrimaryKey
    val id: String,
    @ColumnInfo(name = "habit_id")
    val habitId: String,
    @ColumnInfo(name = "user_id")
    val userId: String?,
    @ColumnInfo(name = "log_date")
    val logDate: String,
    @ColumnInfo(name = "started_at_ms")
    val startedAtMs: Long,
    @ColumnInfo(name = "ended_at_ms")
    val endedAtMs: Long,
    @ColumnInfo(name = "duration_seconds")
    val durationSeconds: Int,
    @ColumnInfo(name = "client_updated_at_ms")
    val clientUpdatedAtMs: Long,
    @ColumnInfo(name = "server_version")
    val serverVersion: Long = 0L
)
