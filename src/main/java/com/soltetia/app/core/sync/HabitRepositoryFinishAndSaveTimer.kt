/*
 * Ends a running habit timer. It removes the active timer, stores the session, rebuilds that day's
 * log from manual intensity plus all timer seconds for the date, recomputes habit stats, and
 * queues the session for sync.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.HabitTimerSessionEntity
import com.soltetia.app.core.database.SyncOutboxEntity
import com.soltetia.app.core.database.UuidV7
import com.soltetia.app.domain.HabitDomainEngine
import com.soltetia.app.domain.LocalAppState

import java.time.LocalDate

import kotlinx.serialization.json.JsonObject

suspend fun HabitRepository.finishAndSaveTimerSteps(
    habitId: String,
    sessionEntity: HabitTimerSessionEntity,
    logDate: LocalDate,
    habit: HabitEntity,
    nowMs: Long,
    state: LocalAppState,
    sessionId: String,
    payload: JsonObject,
) {
    timerDao.deleteActiveTimer(habitId)
    timerDao.insertSession(sessionEntity)
    // This sum runs after the insert, so the new session is counted.
    val totalTimer = timerDao.sumDurationForHabitDate(habitId, logDate.toString()).toInt()
    val existingLog = dailyLogDao.getLog(habitId, logDate.toString())
    // With no log for the day, manual is 0 and the target is the habit's current target. An
    // existing log keeps its own snapshot.
    val manual = existingLog?.manualIntensity ?: 0
    val target = existingLog?.targetSnapshot ?: habit.targetIntensity
    // Example: manual 300 with sessions of 600 and 900 gives logged 1800.
    val logged = manual + totalTimer
    val level = HabitDomainEngine.computeIntensityLevel(logged, target)
    val status = HabitDomainEngine.computeStatus(logged, target, false)
    // The existing id, unlockSource and notes are kept. A new log gets a fresh UUIDv7 id and
    // "LIVE".
    val mergedLog = HabitDailyLogEntity(
        id = existingLog?.id ?: UuidV7.nextString(nowMs),
        habitId = habitId,
        userId = state.loggedInUserId,
        logDate = logDate.toString(),
        loggedIntensity = logged,
        manualIntensity = manual,
        timerIntensitySeconds = totalTimer,
        targetSnapshot = target,
        intensityLevel = level,
        status = status.name,
        unlockSource = existingLog?.unlockSource ?: "LIVE",
        notes = existingLog?.notes,
        clientUpdatedAtMs = nowMs,
    )
    dailyLogDao.upsert(mergedLog)
    // Stats are recomputed after the upsert, so they see the new totals.
    recomputeAndPersistHabitStatsTx(habitId, nowMs)
    // Only the session is enqueued here.
    outboxDao.enqueue(SyncOutboxEntity(mutationId = UuidV7.nextString(nowMs), entityType = "TIMER_SESSION", entityId = sessionId, operation = "INSERT", payloadJson = payload.toString(), createdAtMs = nowMs))
}
