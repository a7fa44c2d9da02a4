package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.HabitDailyLog
import kotlinx.coroutines.flow.FlowCollector

class LogsBetweenMapCollector<T>(
    private val collector: FlowCollector<List<HabitDailyLog>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The unchecked cast checks only List, so a wrong element type fails during map; null
        // throws.
        collector.emit((value as List<HabitDailyLogEntity>).map { it.toDomain() })
    }
}
