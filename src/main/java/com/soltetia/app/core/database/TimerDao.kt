/*
 * Room data access for two tables: active timer rows, looked up by habit, read once or observed as
 * a Flow, then replaced or deleted; and timer sessions, inserted, listed per habit with the newest
 * first, summed per habit and day, and assigned to a user.
 */
package com.soltetia.app.core.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface TimerDao {
    @Query("SELECT * FROM active_timer_states WHERE habitId = :habitId LIMIT 1")
    suspend fun getActiveTimer(habitId: String): ActiveTimerStateEntity?

    @Query("SELECT * FROM active_timer_states ORDER BY createdAtMs LIMIT 1")
    suspend fun getAnyActiveTimer(): ActiveTimerStateEntity?

    @Query("SELECT * FROM active_timer_states WHERE habitId = :habitId LIMIT 1")
    fun observeActiveTimer(habitId: String): Flow<ActiveTimerStateEntity?>

    /**
     * Emits the row with the smallest createdAtMs, or null when the table is empty, and emits
     * again whenever the table changes.
     */
    @Query("SELECT * FROM active_timer_states ORDER BY createdAtMs LIMIT 1")
    fun observeAnyActiveTimer(): Flow<ActiveTimerStateEntity?>

    /**
     * REPLACE turns this insert into an upsert, so a conflicting row is dropped and the new one
     * written.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun upsertActiveTimer(timer: ActiveTimerStateEntity)

    @Query("DELETE FROM active_timer_states WHERE habitId = :habitId")
    suspend fun deleteActiveTimer(habitId: String)

    @Query("DELETE FROM active_timer_states")
    suspend fun deleteAllActiveTimers()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSession(session: HabitTimerSessionEntity)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertSessions(sessions: List<HabitTimerSessionEntity>)

    @Query(
        "SELECT * FROM habit_timer_sessions " +
            "WHERE habitId = :habitId " +
            "ORDER BY startAtEpochMs DESC"
    )
    suspend fun getSessionsForHabit(habitId: String): List<HabitTimerSessionEntity>

    @Query(
        "UPDATE habit_timer_sessions " +
            "SET userId = :userId " +
            "WHERE userId IS NULL"
    )
    /**
     * Sets the given user on every session whose userId is null and leaves sessions that already
     * have a user unchanged.
     */
    suspend fun claimAnonymousSessions(userId: String)

    @Query(
        "SELECT COALESCE(SUM(effectiveDuration), 0) " +
            "FROM habit_timer_sessions " +
            "WHERE habitId = :habitId AND logDate = :logDate"
    )
    /**
     * COALESCE turns the null sum of no matching rows into 0, so a habit with no sessions on that
     * logDate returns 0.
     */
    suspend fun sumDurationForHabitDate(habitId: String, logDate: String): Int

    @Query("DELETE FROM habit_timer_sessions")
    suspend fun deleteAllSessions()
}
