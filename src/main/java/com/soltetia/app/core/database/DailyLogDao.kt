/*
 * Declares suspend reads and writes, plus Flow-returning observers, for daily habit log rows
 * looked up by habit id and by a log date passed as a string.
 */
package com.soltetia.app.core.database

import kotlinx.coroutines.flow.Flow

interface DailyLogDao {
    suspend fun upsert(log: HabitDailyLogEntity)

    suspend fun upsertAll(logs: List<HabitDailyLogEntity>)

    suspend fun getLogsForHabit(habitId: String): List<HabitDailyLogEntity>

    suspend fun getLog(habitId: String, logDate: String): HabitDailyLogEntity?

    suspend fun getLogsForDate(logDate: String): List<HabitDailyLogEntity>

    fun observeLogsBetweenDates(startDate: String, endDate: String): Flow<List<HabitDailyLogEntity>>

    fun observeLogsForHabit(habitId: String): Flow<List<HabitDailyLogEntity>>

    suspend fun deleteAll()

    suspend fun claimAnonymousLogs(userId: String)
}
