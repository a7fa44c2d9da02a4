/*
 * Bundles remote habits, daily logs, timer sessions and streak freezes for serialization; a
 * missing key decodes as an empty list.
 */
package com.soltetia.app.core.network

import kotlinx.serialization.Serializable

@Serializable
data class SyncChangesDto(
    val habits: List<RemoteHabitDto> = emptyList(),
    val dailyLogs: List<RemoteDailyLogDto> = emptyList(),
    val timerSessions: List<RemoteTimerSessionDto> = emptyList(),
    val streakFreezes: List<RemoteFreezeDto> = emptyList(),
)
