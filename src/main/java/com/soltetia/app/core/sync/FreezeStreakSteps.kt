/*
 * Records a streak freeze for one habit on one date. It stores the freeze event, marks that day's
 * log as FROZEN, and spends a Pro monthly freeze when the freeze is funded that way. It then
 * recomputes the habit's stats and queues the freeze for sync. The caller supplies the ids, the
 * time and the sync payload.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.StreakFreezeEventEntity
import com.soltetia.app.core.database.SyncOutboxEntity
import com.soltetia.app.core.database.UuidV7
import com.soltetia.app.domain.LocalAppState
import java.time.LocalDate
import kotlinx.serialization.json.JsonObject

internal suspend fun HabitRepository.freezeStreakSteps(
    freezeId: String,
    habitId: String,
    state: LocalAppState,
    frozenDate: LocalDate,
    fundingSource: String,
    adNonce: String?,
    nowMs: Long,
    habit: HabitEntity,
    payload: JsonObject
) {
    freezeDao.insert(
        StreakFreezeEventEntity(
            id = freezeId,
            habitId = habitId,
            userId = state.loggedInUserId,
            frozenDate = frozenDate.toString(),
            fundingSource = fundingSource,
            adNonce = adNonce,
            clientUpdatedAtMs = nowMs
        )
    )

    val existingLog = dailyLogDao.getLog(habitId, frozenDate.toString())
    // With no log for the frozen day, a zero-intensity FROZEN log is created that snapshots the
    // habit's current target.
    if (existingLog == null) {
        dailyLogDao.upsert(
            HabitDailyLogEntity(
                id = UuidV7.nextString(nowMs),
                habitId = habitId,
                userId = state.loggedInUserId,
                logDate = frozenDate.toString(),
                loggedIntensity = 0,
                manualIntensity = 0,
                timerIntensitySeconds = 0,
                targetSnapshot = habit.targetIntensity,
                intensityLevel = 0,
                status = "FROZEN",
                unlockSource = "LIVE",
                clientUpdatedAtMs = nowMs
            )
        )
    } else if (existingLog.loggedIntensity == 0) {
        // Only a zero-intensity log is switched to FROZEN; a day with any other logged intensity
        // keeps its status.
        dailyLogDao.upsert(existingLog.copy(status = "FROZEN", clientUpdatedAtMs = nowMs))
    }

    // A freeze paid from the Pro quota uses up one of the monthly freezes.
    if (fundingSource == "PRO_QUOTA") {
        // The non-null assertion throws if no app state row exists.
        val curr = appStateDao.getState()!!
        // The count drops by one but never below zero, so 1 becomes 0 and 0 stays 0.
        val updated = curr.copy(
            proMonthlyFreezesRemaining = (curr.proMonthlyFreezesRemaining - 1).coerceAtLeast(0),
            updatedAtMs = nowMs
        )
        appStateDao.upsert(updated)
    }

    // Runs after the log and quota writes, so the stats are recomputed against the updated rows.
    recomputeAndPersistHabitStatsTx(habitId, nowMs)

    // The queued mutation gets its own fresh id, while entityId ties it to the freeze event
    // inserted above.
    outboxDao.enqueue(
        SyncOutboxEntity(
            mutationId = UuidV7.nextString(nowMs),
            entityType = "STREAK_FREEZE",
            entityId = freezeId,
            operation = "INSERT",
            payloadJson = payload.toString(),
            createdAtMs = nowMs
        )
    )
}
