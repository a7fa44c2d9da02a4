/*
 * Room queries over the habits table, where deletedAtMs marks a soft delete and isArchived hides a
 * habit. Every read excludes soft-deleted rows, and the Flow methods re-emit whenever the table
 * changes.
 */
package com.soltetia.app.core.database

import androidx.room.Dao
import androidx.room.Query
import androidx.room.Upsert
import kotlinx.coroutines.flow.Flow

@Dao
interface HabitDao {
    @Query("SELECT * FROM habits WHERE deletedAtMs IS NULL AND isArchived = 0 ORDER BY title ASC")
    fun observeActiveHabits(): Flow<List<HabitEntity>>

    /**
     * Same filter as observeActiveHabits, but one-shot and unordered.
     */
    @Query("SELECT * FROM habits WHERE deletedAtMs IS NULL AND isArchived = 0")
    suspend fun getActiveHabitsOnce(): List<HabitEntity>

    @Query("SELECT * FROM habits WHERE deletedAtMs IS NULL AND isArchived = 1 ORDER BY title ASC")
    fun observeArchivedHabits(): Flow<List<HabitEntity>>

    /**
     * Emits null both when the id is absent and when the row is soft-deleted.
     */
    @Query("SELECT * FROM habits WHERE id = :habitId AND deletedAtMs IS NULL")
    fun observeById(habitId: String): Flow<HabitEntity?>

    @Query("SELECT * FROM habits WHERE id = :habitId AND deletedAtMs IS NULL LIMIT 1")
    suspend fun getById(habitId: String): HabitEntity?

    @Query("SELECT * FROM habits WHERE reminderEnabled = 1 AND deletedAtMs IS NULL")
    suspend fun getHabitsWithReminders(): List<HabitEntity>

    /**
     * Includes archived habits, unlike the active queries.
     */
    @Query("SELECT * FROM habits WHERE deletedAtMs IS NULL")
    suspend fun getAllNonDeleted(): List<HabitEntity>

    /**
     * Counts the same rows that getActiveHabitsOnce returns.
     */
    @Query("SELECT COUNT(*) FROM habits WHERE deletedAtMs IS NULL AND isArchived = 0")
    suspend fun getActiveHabitCount(): Int

    /**
     * Inserts the habit, or updates the row with the same primary key.
     */
    @Upsert
    suspend fun upsert(habit: HabitEntity)

    @Upsert
    suspend fun upsertAll(habits: List<HabitEntity>)

    /**
     * Hard delete that also removes soft-deleted rows.
     */
    @Query("DELETE FROM habits")
    suspend fun deleteAll()

    /**
     * Gives every ownerless row this userId and adds one to clientUpdatedAtMs, so 5000 becomes
     * 5001 and the row compares as newer than its prior copy. Rows that already have an owner are
     * left untouched.
     */
    @Query("UPDATE habits SET userId = :userId, clientUpdatedAtMs = clientUpdatedAtMs + 1 WHERE userId IS NULL")
    suspend fun claimAnonymousHabits(userId: String)
}
