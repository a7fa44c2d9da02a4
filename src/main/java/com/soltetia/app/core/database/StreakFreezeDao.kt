/*
 * Declares the streak_freeze_events operations that Room implements: a local freeze that never
 * duplicates a day, a bulk write for pulled rows, a sign-in claim and a wipe.
 */
package com.soltetia.app.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface StreakFreezeDao {
    /**
     * A repeat freeze of the same habit and date hits the unique index and is ignored, so the day
     * is stored once. Returns the new row id, or -1 when the freeze was already stored.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(event: StreakFreezeEventEntity): Long

    /**
     * Pulled freezes replace the local row of the same id or habit and date, so the server's
     * version wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(events: List<StreakFreezeEventEntity>)

    /**
     * Gives every freeze made before sign-in to the user; owned rows are untouched.
     */
    @Query("UPDATE streak_freeze_events SET user_id = :userId WHERE user_id IS NULL")
    suspend fun claimAnonymousFreezes(userId: String)

    /**
     * Removes every freeze of every user, owned or anonymous, in one statement.
     */
    @Query("DELETE FROM streak_freeze_events")
    suspend fun deleteAll()
}
