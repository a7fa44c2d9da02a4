/*
 * Captures a timer's state, recording its start in both wall-clock and elapsed-realtime
 * milliseconds.
 */
package com.soltetia.app.domain

data class ActiveTimerSnapshot(
    val habitId: String,
    val status: ActiveTimerStatus,
    val startedWallClockMs: Long,
    val startedElapsedRealtimeMs: Long,
    val accumulatedSecondsBeforePause: Int,
    val updatedAtMs: Long,
)
