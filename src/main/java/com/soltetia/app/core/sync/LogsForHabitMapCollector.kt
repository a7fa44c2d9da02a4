package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.HabitDailyLog
import kotlinx.coroutines.flow.FlowCollector

class LogsForHabitMapCollector(
    private val collector: FlowCollector<List<HabitDailyLog>>,
) : FlowCollector<List<HabitDailyLogEntity>> {
    override suspend fun emit(value: List<HabitDailyLogEntity>) {
        // An empty upstream list maps to an empty list.
        collector.emit(value.map { it.toDomain() })
    }
}
