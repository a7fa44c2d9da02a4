/*
 * Outbox of pending sync mutations. Items are enqueued, read back oldest first in bounded batches,
 * and then either deleted by mutation id once handled or kept with a higher retry count and the
 * last error.
 */
package com.soltetia.app.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface OutboxDao {
    /**
     * REPLACE overwrites any existing row with the same primary key instead of failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun enqueue(item: SyncOutboxEntity)

    /**
     * Rows with equal created_at_ms come back in no guaranteed order.
     */
    @Query("SELECT * FROM sync_outbox ORDER BY created_at_ms ASC LIMIT :limit")
    suspend fun getPendingBatch(limit: Int = 100): List<SyncOutboxEntity>

    @Query("DELETE FROM sync_outbox WHERE mutation_id IN (:ids)")
    suspend fun deleteByIds(ids: List<String>)

    @Query("SELECT COUNT(*) FROM sync_outbox")
    fun observePendingCount(): Flow<Int>

    @Query("UPDATE sync_outbox SET retry_count = retry_count + 1, last_error = :error WHERE mutation_id = :mutationId")
    suspend fun incrementRetry(mutationId: String, error: String?)

    @Query("DELETE FROM sync_outbox")
    suspend fun deleteAll()
}
