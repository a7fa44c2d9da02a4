/*
 * Merges a sync pull response into the local database. Habits, daily logs, timer sessions and
 * streak freezes are each converted from DTOs to entities and written in that order. The app state
 * row then records the new pull version and any Pro profile data. Server ISO-8601 timestamps
 * become epoch milliseconds throughout. Habit rows keep their reminder settings from the currently
 * non-deleted local habits, and the app state row must already exist, since it is read and copied
 * rather than created.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.HabitTimerSessionEntity
import com.soltetia.app.core.database.StreakFreezeEventEntity
import com.soltetia.app.core.network.SyncPullResponseDto
import java.time.Instant

/**
 * A block runs only when its list is non-empty, so an empty list leaves that table untouched.
 * Instant.parse throws on a malformed timestamp and ends this function there; a Z-suffixed string
 * one second past the epoch gives 1000.
 */
internal suspend fun HabitRepository.applySyncPull(pullRes: SyncPullResponseDto) {
    //Apply Habits
    if (pullRes.changes.habits.isNotEmpty()) {
        // Every non-deleted habit is loaded, not just the pulled ones, and is used only as a
        // source of reminder fields.
        val existingNonDeleted = habitDao.getAllNonDeleted()
        // If two rows shared an id, the later one in the list would win.
        val existingById = existingNonDeleted.associateBy { it.id }
        habitDao.upsertAll(pullRes.changes.habits.map { dto ->
            val local = existingById[dto.id]
            // isArchived true maps to 1 and false to 0, and a null consolidatedAt or deletedAt
            // stays null.
            HabitEntity(
                id = dto.id,
                userId = dto.userId,
                desire = dto.desire,
                title = dto.title,
                intensityType = dto.intensityType,
                targetIntensity = dto.targetIntensity,
                intensityUnit = dto.intensityUnit,
                frequencyType = dto.frequencyType,
                frequencyValue = dto.frequencyValue,
                startedOn = dto.startedOn,
                consolidationGoalDays = dto.consolidationGoalDays,
                consolidatedDaysCount = dto.consolidatedDaysCount,
                consolidatedAtMs = dto.consolidatedAt?.let { Instant.parse(it).toEpochMilli() },
                currentStreak = dto.currentStreak,
                bestStreak = dto.bestStreak,
                colorHex = dto.colorHex,
                isArchived = if (dto.isArchived) 1 else 0,
                // Reminder settings are local-only and kept from the existing row
                reminderEnabled = local?.reminderEnabled ?: 0,
                reminderHour = local?.reminderHour,
                reminderMinute = local?.reminderMinute,
                clientUpdatedAtMs = Instant.parse(dto.clientUpdatedAt).toEpochMilli(),
                serverVersion = dto.serverVersion,
                deletedAtMs = dto.deletedAt?.let { Instant.parse(it).toEpochMilli() }
            )
        })
    }

    // Apply Daily Logs
    if (pullRes.changes.dailyLogs.isNotEmpty()) {
        // clientUpdatedAtMs is taken from the server's clientUpdatedAt, as for timer sessions and streak
        // freezes.
        dailyLogDao.upsertAll(pullRes.changes.dailyLogs.map { dto ->
            HabitDailyLogEntity(
                id = dto.id,
                habitId = dto.habitId,
                userId = dto.userId,
                logDate = dto.logDate,
                loggedIntensity = dto.loggedIntensity,
                manualIntensity = dto.manualIntensity,
                timerIntensitySeconds = dto.timerIntensitySeconds,
                targetSnapshot = dto.targetSnapshot,
                intensityLevel = dto.intensityLevel,
                status = dto.status,
                unlockSource = dto.unlockSource, notes = dto.notes, clientUpdatedAtMs = Instant.parse(dto.clientUpdatedAt).toEpochMilli(),
                serverVersion = dto.serverVersion
            )
        })
    }

    // Apply Timer Sessions
    if (pullRes.changes.timerSessions.isNotEmpty()) {
        // Each pulled session must carry both startedAt and endedAt, and durationSeconds is copied
        // as sent rather than recomputed from them.
        timerDao.insertSessions(pullRes.changes.timerSessions.map { dto ->
            HabitTimerSessionEntity(
                id = dto.id,
                habitId = dto.habitId,
                userId = dto.userId,
                logDate = dto.logDate,
                startedAtMs = Instant.parse(dto.startedAt).toEpochMilli(),
                endedAtMs = Instant.parse(dto.endedAt).toEpochMilli(),
                durationSeconds = dto.durationSeconds,
                clientUpdatedAtMs = Instant.parse(dto.clientUpdatedAt).toEpochMilli(),
                serverVersion = dto.serverVersion
            )
        })
    }

    // Apply Streak Freezes
    if (pullRes.changes.streakFreezes.isNotEmpty()) {
        // Freeze events have no local-only fields, so each row is built from the DTO alone.
        freezeDao.insertAll(pullRes.changes.streakFreezes.map { dto ->
            StreakFreezeEventEntity(
                id = dto.id,
                habitId = dto.habitId,
                userId = dto.userId,
                frozenDate = dto.frozenDate,
                fundingSource = dto.fundingSource,
                clientUpdatedAtMs = Instant.parse(dto.clientUpdatedAt).toEpochMilli(),
                serverVersion = dto.serverVersion
            )
        })
    }

    // Apply App State / Profile
    val curr = appStateDao.getState()!!
    // prof is nullable and read only through safe calls, so a response without a profile still
    // advances the pull version.
    val prof = pullRes.userProfile
    // next is stored even when every change list is empty, so an empty pull still moves the cursor
    // and refreshes updatedAtMs.
    val next = pullRes.nextVersion
    // lastPullServerVersion advances only after every change set above is written, so an earlier failure
    // leaves it unchanged. isProCached is only ever raised to 1 here: a missing profile or isPro
    // false keeps the cached flag. A null expiry or freeze count keeps the cached value.
    appStateDao.upsert(curr.copy(
        lastPullServerVersion = next,
        isProCached = if (prof != null && prof.isPro) 1 else curr.isProCached,
        proEntitlementUntilMs = prof?.proExpiresAt?.let { Instant.parse(it).toEpochMilli() } ?: curr.proEntitlementUntilMs,
        proMonthlyFreezesRemaining = prof?.proMonthlyFreezesRemaining ?: curr.proMonthlyFreezesRemaining,
        updatedAtMs = timeProvider.nowEpochMs()
    ))
}
