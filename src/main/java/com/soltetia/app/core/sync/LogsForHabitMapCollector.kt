package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.HabitDailyLog
import kotlinx.coroutines.flow.FlowCollector

class LogsForHabitMapCollector<T>(
    private val collector: FlowCollector<List<HabitDailyLog>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // An empty upstream list maps to an empty list; null or a non-list value throws here.
        collector.emit((value as List<HabitDailyLogEntity>).map { it.toDomain() })
    }
}
