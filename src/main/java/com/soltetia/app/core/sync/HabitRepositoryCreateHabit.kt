/*
 * Saves a new habit locally. It can spend one extra habit credit from the stored app state, then
 * upserts the habit row, then queues an UPSERT outbox mutation so the habit syncs later.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.SyncOutboxEntity
import com.soltetia.app.core.database.UuidV7
import com.soltetia.app.domain.LocalAppState

import kotlinx.serialization.json.JsonObject

suspend fun HabitRepository.createHabitSteps(
    consumeExtraCreditIfNeeded: Boolean,
    state: LocalAppState,
    nowMs: Long,
    entity: HabitEntity,
    habitId: String,
    payload: JsonObject,
) {
    // Spend one extra habit credit, never going below zero.
    if (consumeExtraCreditIfNeeded && state.extraHabitCredits > 0) {
        // The guard reads the passed-in state, but the decrement uses the freshly loaded row. The
        // `!!` throws if no app state row is stored.
        val curr = appStateDao.getState()!!
        appStateDao.upsert(curr.copy(extraHabitCredits = (curr.extraHabitCredits - 1).coerceAtLeast(0), updatedAtMs = nowMs))
    }
    habitDao.upsert(entity)
    // The mutation id is a UUIDv7 built from nowMs. The payload is stored as JSON text.
    outboxDao.enqueue(SyncOutboxEntity(mutationId = UuidV7.nextString(nowMs), entityType = "HABIT", entityId = habitId, operation = "UPSERT", payloadJson = payload.toString(), createdAtMs = nowMs))
}
