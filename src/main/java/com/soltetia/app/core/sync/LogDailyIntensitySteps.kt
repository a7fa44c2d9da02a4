/*
 * Saves a daily log row with an upsert, then recomputes that habit's stats, then queues an UPSERT
 * outbox mutation keyed by the log id. The mutation carries the caller's payload serialized as-is.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.SyncOutboxEntity
import com.soltetia.app.core.database.UuidV7
import kotlinx.serialization.json.JsonObject

internal suspend fun HabitRepository.logDailyIntensitySteps(
    logEntity: HabitDailyLogEntity,
    habitId: String,
    nowMs: Long,
    logId: String,
    payload: JsonObject
) {
    dailyLogDao.upsert(logEntity)

    recomputeAndPersistHabitStatsTx(habitId, nowMs)

    outboxDao.enqueue(
        SyncOutboxEntity(
            mutationId = UuidV7.nextString(nowMs),
            entityType = "DAILY_LOG",
            entityId = logId,
            operation = "UPSERT",
            payloadJson = payload.toString(),
            createdAtMs = nowMs
        )
    )
}
