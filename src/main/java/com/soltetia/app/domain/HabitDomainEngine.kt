/*
 * Turns daily habit logs into per-day intensity levels and statuses, streak metrics, the start of
 * the current consolidation window and a statistics summary. Both recomputeMetrics and
 * computeConsolidationWindowStart first sort logs by date. They then ask isScheduledDate whether
 * any unlogged day between two logs, or between the last log and today, was a scheduled one that
 * breaks the streak. The object keeps no mutable state, since every function works only on its
 * arguments. buildStatsSummary reads the consolidation values already stored on the habit rather
 * than recomputing them.
 */
package com.soltetia.app.domain

import java.time.LocalDate
import kotlin.math.max
import kotlin.math.roundToInt

object HabitDomainEngine {
    /**
     * Threshold that longestStreak must reach for consolidation, and the cap on
     * consolidatedDaysCount and consolidationDaysCompleted.
     */
    const val CONSOLIDATION_GOAL_DAYS = 21

    /**
     * Buckets the logged/target ratio into levels 1–4, with 0 for any non-positive input. For
     * example, 7/10 = 0.7 gives 3 and 3/10 gives 1.
     */
    fun computeIntensityLevel(loggedIntensity: Int, targetSnapshot: Int): Int {
        if (loggedIntensity <= 0 || targetSnapshot <= 0) return 0
        val ratio = loggedIntensity.toDouble() / targetSnapshot
        return when {
            ratio >= 1.0 -> 4
            ratio >= 0.7 -> 3
            ratio >= 0.4 -> 2
            else -> 1
        }
    }

    /**
     * Frozen wins over any intensity. COMPLETED also needs a positive target, so target 0 with
     * intensity 5 yields PARTIAL.
     */
    fun computeStatus(loggedIntensity: Int, targetSnapshot: Int, isFrozen: Boolean): DailyLogStatus = when {
        isFrozen -> DailyLogStatus.FROZEN
        loggedIntensity >= targetSnapshot && targetSnapshot > 0 -> DailyLogStatus.COMPLETED
        loggedIntensity > 0 -> DailyLogStatus.PARTIAL
        else -> DailyLogStatus.MISSED
    }

    /**
     * Needs at least half the target, rounded up: target 5 needs ceil(2.5) = 3. Frozen days never
     * qualify; any other status is ignored.
     */
    fun qualifiesFor21DayConsolidation(loggedIntensity: Int, targetSnapshot: Int, status: DailyLogStatus): Boolean {
        if (status == DailyLogStatus.FROZEN || targetSnapshot <= 0) return false
        return loggedIntensity >= kotlin.math.ceil(targetSnapshot * 0.5).toInt()
    }

    fun isScheduledDate(date: LocalDate, frequencyType: FrequencyType, frequencyValue: Int): Boolean {
        return when (frequencyType) {
            // TIMES_PER_WEEK treats every day as scheduled because its goal is counted per week,
            // not per weekday.
            FrequencyType.DAILY, FrequencyType.TIMES_PER_WEEK -> true
            FrequencyType.SPECIFIC_DAYS -> {
                // frequencyValue is read as a bitmask with Monday at bit 0 and Sunday at bit 6.
                // For example, 5 (0b101) schedules Monday and Wednesday.
                val bitIndex = date.dayOfWeek.value - 1
                ((1 shl bitIndex) and frequencyValue) != 0
            }
        }
    }

    /**
     * Returns the consolidated day count, the consolidated flag, the current streak and the
     * longest streak. Input order is irrelevant because logs are sorted here. A null today skips
     * the trailing-gap check, so the current streak then ends at the last log.
     */
    fun recomputeMetrics(
        frequencyType: FrequencyType,
        frequencyValue: Int,
        logs: List<HabitDailyLog>,
        today: LocalDate? = null
    ): HabitMetricsCalculation {
        val orderedLogs = logs.sortedBy { it.logDate }
        var currentStreak = 0
        var longestStreak = 0

        when (frequencyType) {
            FrequencyType.TIMES_PER_WEEK -> {
                // The key is year*100+week, e.g. week 5 of 2024 gives 202405, so numeric order in
                // the sorted map is chronological. A week with no logs has no entry and so neither
                // adds to nor resets the streak.
                val weeksMap = orderedLogs.groupBy {
                    val year = it.logDate.get(java.time.temporal.IsoFields.WEEK_BASED_YEAR)
                    val week = it.logDate.get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                    (year * 100 + week)
                }.toSortedMap()

                weeksMap.entries.forEachIndexed { index, weekEntry ->
                    val weekLogs = weekEntry.value
                    val successfulDays = weekLogs.count { it.status == DailyLogStatus.COMPLETED }
                    val frozenDays = weekLogs.count { it.status == DailyLogStatus.FROZEN }

                    // Frozen days help meet the weekly goal but only completed days are added.
                    // With a goal of 3, two completed plus one frozen meets it and adds 2.
                    val isGoalMet = (successfulDays + frozenDays) >= frequencyValue

                    if (isGoalMet) {
                        currentStreak += successfulDays
                    } else {
                        // The last (in-progress) week does not reset the streak before its goal is reached;
                        // its completed days are added. Earlier weeks failing their goal reset the streak.
                        val isLastWeekIndex = index == weeksMap.entries.size - 1
                        if (isLastWeekIndex) {
                            currentStreak += successfulDays
                        } else {
                            currentStreak = 0
                        }
                    }
                    // Updated after every week so a later reset never lowers the recorded peak.
                    longestStreak = max(longestStreak, currentStreak)
                }
            }
            else -> {
                var prevLogDate: LocalDate? = null
                orderedLogs.forEach { log ->
                    if (prevLogDate != null) {
                        // Scans the days strictly between the previous log and this one. Any
                        // scheduled day among them resets the streak before this log is applied;
                        // for DAILY that means any skipped day.
                        var dateCursor = prevLogDate!!.plusDays(1)
                        var interveningGapsFound = false
                        while (dateCursor.isBefore(log.logDate)) {
                            if (isScheduledDate(dateCursor, frequencyType, frequencyValue)) {
                                interveningGapsFound = true
                                break
                            }
                            dateCursor = dateCursor.plusDays(1)
                        }
                        if (interveningGapsFound) {
                            currentStreak = 0
                        }
                    }

                    when (log.status) {
                        DailyLogStatus.COMPLETED -> {
                            // Counts even when the completed date is not a scheduled day.
                            currentStreak += 1
                        }
                        DailyLogStatus.FROZEN -> {
                            // Freezes keep the streak unchanged
                        }
                        DailyLogStatus.PARTIAL, DailyLogStatus.MISSED -> {
                            // Only break streak if the missed day is a scheduled date
                            if (isScheduledDate(log.logDate, frequencyType, frequencyValue)) {
                                currentStreak = 0
                            }
                        }
                    }
                    // prevLogDate must be set after the status handling so the next iteration
                    // scans from this log's date.
                    longestStreak = max(longestStreak, currentStreak)
                    prevLogDate = log.logDate
                }

                // A scheduled day without a log between the last log and today breaks the current streak
                if (today != null && prevLogDate != null && prevLogDate!!.isBefore(today)) {
                    // Days run from after the last log up to, but excluding, today, so not having
                    // logged yet today does not break the streak. Only currentStreak is reset;
                    // longestStreak keeps its value.
                    var dateCursor = prevLogDate!!.plusDays(1)
                    var missedScheduledDay = false
                    while (dateCursor.isBefore(today)) {
                        if (isScheduledDate(dateCursor, frequencyType, frequencyValue)) {
                            missedScheduledDay = true
                            break
                        }
                        dateCursor = dateCursor.plusDays(1)
                    }
                    if (missedScheduledDay) {
                        currentStreak = 0
                    }
                }
            }
        }

        // Based on longestStreak, so a habit stays consolidated after its current streak resets.
        // Longest 25 with current 3 gives count 21; longest 10 with current 10 gives 10.
        val isConsolidated = longestStreak >= CONSOLIDATION_GOAL_DAYS
        val consolidatedDaysCount = if (isConsolidated) {
            CONSOLIDATION_GOAL_DAYS
        } else {
            currentStreak.coerceAtMost(CONSOLIDATION_GOAL_DAYS)
        }

        return HabitMetricsCalculation(
            consolidatedDaysCount,
            isConsolidated,
            currentStreak,
            longestStreak
        )
    }

    /**
     * Determines the start date of the current active behavior consolidation window.
     */
    fun computeConsolidationWindowStart(
        frequencyType: FrequencyType,
        frequencyValue: Int,
        logs: List<HabitDailyLog>,
        today: LocalDate,
        fallbackStart: LocalDate
    ): LocalDate {
        // With no logs at all the window starts today.
        val orderedLogs = logs.sortedBy { it.logDate }
        if (orderedLogs.isEmpty()) return today

        var streakStart: LocalDate? = null
        var runningStreak = 0
        var prevLogDate: LocalDate? = null

        // Mirrors the non-weekly pass of recomputeMetrics but also remembers where the current run
        // opened. It applies the gap scan to TIMES_PER_WEEK too, where every day counts as
        // scheduled, so any skipped day resets.
        for (log in orderedLogs) {
            // Check for scheduled break between previous log and this log
            if (prevLogDate != null) {
                var cursor = prevLogDate.plusDays(1)
                while (cursor.isBefore(log.logDate)) {
                    if (isScheduledDate(cursor, frequencyType, frequencyValue)) {
                        runningStreak = 0
                        streakStart = null
                        break
                    }
                    cursor = cursor.plusDays(1)
                }
            }

            when (log.status) {
                DailyLogStatus.COMPLETED -> {
                    // Set only by the first COMPLETED or FROZEN log after a reset, so later logs
                    // in the run keep the original start.
                    if (streakStart == null) {
                        streakStart = log.logDate
                    }
                    runningStreak++
                }
                DailyLogStatus.FROZEN -> {
                    // Freezes do not break the streak; they may open the window if none is open
                    if (streakStart == null) {
                        streakStart = log.logDate
                    }
                }
                DailyLogStatus.PARTIAL, DailyLogStatus.MISSED -> {
                    if (isScheduledDate(log.logDate, frequencyType, frequencyValue)) {
                        runningStreak = 0
                        streakStart = null
                    }
                }
            }
            prevLogDate = log.logDate
        }

        // Check whether a scheduled day between the last log and today (excluded) was skipped
        if (prevLogDate != null && prevLogDate.isBefore(today)) {
            var cursor = prevLogDate.plusDays(1)
            var brokenToday = false
            while (cursor.isBefore(today)) {
                if (isScheduledDate(cursor, frequencyType, frequencyValue)) {
                    brokenToday = true
                    break
                }
                cursor = cursor.plusDays(1)
            }
            if (brokenToday) {
                return today
            }
        }

        // A run made only of frozen days has runningStreak 0, so today is returned even though
        // streakStart was set.
        return if (runningStreak > 0) {
            streakStart ?: today
        } else {
            // Without an active streak, the new window starts today
            today
        }
    }

    fun buildStatsSummary(habit: Habit, logs: List<HabitDailyLog>, today: LocalDate): HabitStatsSummary {
        // Summed as Long so a large total does not overflow Int.
        val totalAccumulated = logs.sumOf { it.loggedIntensity.toLong() }
        val frozenCount = logs.count { it.status == DailyLogStatus.FROZEN }

        // Adherence over the scheduled days of the last 30 days (not before the habit's start)
        val startOfMonth = today.minusDays(29)
        var scheduledInMonth = 0
        var completedInMonth = 0
        
        // If two logs share a date, the later one in the list wins.
        val logsByDate = logs.associateBy { it.logDate }
        var cursor = if (habit.startedOn.isAfter(startOfMonth)) habit.startedOn else startOfMonth
        
        while (!cursor.isAfter(today)) {
            if (isScheduledDate(cursor, habit.frequencyType, habit.frequencyValue)) {
                scheduledInMonth += 1
                val log = logsByDate[cursor]
                // Frozen scheduled days count as kept, just as completed ones do.
                if (log?.status == DailyLogStatus.COMPLETED || log?.status == DailyLogStatus.FROZEN) {
                    completedInMonth += 1
                }
            }
            cursor = cursor.plusDays(1)
        }
        // For example, 9 kept of 12 scheduled gives 75; no scheduled days gives 0 rather than
        // dividing by zero.
        val averageAdherencePercent = if (scheduledInMonth == 0) 0 else {
            ((completedInMonth.toDouble() / scheduledInMonth) * 100.0).roundToInt()
        }

        // Average session intensity
        val positiveSessions = logs.filter { it.loggedIntensity > 0 }
        // Logs with zero or negative intensity are excluded from the average.
        val averageSession = if (positiveSessions.isEmpty()) 0.0 else positiveSessions.map { it.loggedIntensity }.average()

        // Weekday affinity
        val weekdayAverages = java.time.DayOfWeek.values().map { dayOfWeek ->
            val dayLogs = logs.filter { it.logDate.dayOfWeek == dayOfWeek && it.targetSnapshot > 0 }
            // Each log's ratio is clamped to 0–1.5 so one very large session cannot dominate. A
            // weekday with no logs that have a positive target averages 0.
            val avgCompletion = if (dayLogs.isEmpty()) 0f else dayLogs.map { (it.loggedIntensity.toFloat() / it.targetSnapshot).coerceIn(0f, 1.5f) }.average().toFloat()
            WeekdayAverage(dayOfWeek, avgCompletion)
        }

        // Last 8 weeks trend
        val weeklyTrend = (7 downTo 0).map { weeksAgo ->
            val weekEnd = today.minusWeeks(weeksAgo.toLong())
            val weekStart = weekEnd.minusDays(6)
            val weekLogs = logs.filter { it.logDate in weekStart..weekEnd }
            val weekTotal = weekLogs.sumOf { it.loggedIntensity }
            
            // Calculate number of days in that specific week that were scheduled days
            val scheduledDays = (1..7).count { day -> isScheduledDate(weekStart.plusDays(day.toLong() - 1), habit.frequencyType, habit.frequencyValue) }
            val expectedTotal = scheduledDays * habit.targetIntensity
            // Target 10 with 3 scheduled days and a total of 24 gives 24/30 = 0.8. The result is
            // clamped to 1.25 and is 0 when nothing is expected.
            val ratio = if (expectedTotal <= 0) 0f else (weekTotal.toFloat() / expectedTotal).coerceIn(0f, 1.25f)
            
            // The label is month/day of the window start, without a year.
            WeeklyTrendBar(
                weekLabel = "${weekStart.monthValue}/${weekStart.dayOfMonth}",
                completionRatio = ratio,
                totalIntensity = weekTotal
            )
        }

        // Consolidation values come from the habit object as stored; only adherence is clamped
        // here to 0–100.
        return HabitStatsSummary(
            habit = habit,
            totalIntensityAccumulated = totalAccumulated,
            consolidationDaysCompleted = habit.consolidatedDaysCount.coerceAtMost(CONSOLIDATION_GOAL_DAYS),
            is365MapUnlocked = habit.isConsolidated,
            adherence30DaysPercent = averageAdherencePercent.coerceIn(0, 100),
            averageSessionIntensity = averageSession,
            frozenDaysCount = frozenCount,
            weekdayAverages = weekdayAverages,
            weeklyTrend8Weeks = weeklyTrend
        )
    }
}
