/*
 * Writes an edited habit row locally, then queues its JSON payload in the outbox as a HABIT UPSERT
 * for upload.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.SyncOutboxEntity
import com.soltetia.app.core.database.UuidV7
import kotlinx.serialization.json.JsonObject

/**
 * habitId becomes the outbox entityId, and nowMs seeds the UUIDv7 mutation id.
 */
suspend fun HabitRepository.updateHabit(updated: HabitEntity, nowMs: Long, habitId: String, payload: JsonObject) {
    // The local upsert comes first, and the outbox row is queued with retryCount 0.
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
