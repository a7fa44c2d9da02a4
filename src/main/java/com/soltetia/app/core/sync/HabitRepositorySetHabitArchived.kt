/*
 * Saves a caller-built habit row locally and queues the caller's JSON payload as a HABIT UPSERT
 * mutation in the sync outbox.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.SyncOutboxEntity
import com.soltetia.app.core.database.UuidV7
import kotlinx.serialization.json.JsonObject

/**
 * nowMs stamps both createdAtMs and the time-ordered UUIDv7 mutation id.
 */
suspend fun HabitRepository.setHabitArchivedSteps(updated: HabitEntity, nowMs: Long, habitId: String, payload: JsonObject) {
    // The row is written before enqueueing, and each mutation starts with retryCount 0.
    habitDao.upsert(updated)
    outboxDao.enqueue(
        SyncOutboxEntity(
            mutationId = UuidV7.nextString(nowMs),
            entityType = "HABIT",
            entityId = habitId,
            operation = "UPSERT",
            payloadJson = payload.toString(),
            createdAtMs = nowMs,
            retryCount = 0
        )
    )
}
