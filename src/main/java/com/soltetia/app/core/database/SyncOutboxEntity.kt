/*
 * Room row for one change waiting to be synced, keyed by mutationId; retryCount starts at 0 and
 * lastError stays null until a value is stored.
 */
package com.soltetia.app.core.database

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    tableName = "sync_outbox",
    indices = [Index("entityType", "entityId"), Index("createdAtMs")],
)
data class SyncOutboxEntity(
    @PrimaryKey val mutationId: String,
    val entityType: String,
    val entityId: String,
    val operation: String,
    val payloadJson: String,
    val createdAtMs: Long,
    val retryCount: Int = 0,
    val lastError: String? = null,
)
