/*
 * Room row holding one timer per habit, keyed by habitId, with its start recorded on both the wall
 * clock and the elapsed-realtime clock.
 */
package com.soltetia.app.core.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "active_timer_state")
data class ActiveTimerStateEntity(
    @PrimaryKey
    val habitId: String,
    val state: String,
    val startedWallClockMs: Long,
    val startedElapsedRealtimeMs: Long,
    val accumulatedSecondsBeforePause: Int = 0,
    val updatedAtMs: Long
)
