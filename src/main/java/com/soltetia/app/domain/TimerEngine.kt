/*
 * Works out a timer's elapsed seconds from a snapshot and formats seconds as HH:MM:SS.
 */
package com.soltetia.app.domain

import java.util.Locale

object TimerEngine {

    fun computeCurrentElapsedSeconds(
        snapshot: ActiveTimerSnapshot,
        currentElapsedRealtimeMs: Long,
        currentWallClockMs: Long,
    ): Int {
        if (snapshot.status == ActiveTimerStatus.PAUSED) {
            return maxOf(0, snapshot.accumulatedSecondsBeforePause)
        }

        // Uses the monotonic clock unless it reads lower than at start, as after a reboot, then
        // falls back to the wall clock, clamped at zero.
        val deltaRuntimeMs = if (currentElapsedRealtimeMs >= snapshot.startedElapsedRealtimeMs) {
            currentElapsedRealtimeMs - snapshot.startedElapsedRealtimeMs
        } else {
            maxOf(0L, currentWallClockMs - snapshot.startedWallClockMs)
        }

        // Truncates, so 2,999 ms adds 2 seconds.
        val deltaRuntimeSec = (deltaRuntimeMs / 1000L).toInt()
        return maxOf(0, snapshot.accumulatedSecondsBeforePause + deltaRuntimeSec)
    }

    fun formatDurationHms(totalSeconds: Int): String {
        val safe = maxOf(0, totalSeconds)
        val hours = safe / 3600
        val minutes = (safe % 3600) / 60
        val seconds = safe % 60
        // For example, 3725 seconds gives 01:02:05, and Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
    }
}
