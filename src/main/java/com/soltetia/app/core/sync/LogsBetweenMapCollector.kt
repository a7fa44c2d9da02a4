package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.HabitDailyLog
import kotlinx.coroutines.flow.FlowCollector

class LogsBetweenMapCollector(
    private val collector: FlowCollector<List<HabitDailyLog>>,
) : FlowCollector<List<HabitDailyLogEntity>> {
    override suspend fun emit(value: List<HabitDailyLogEntity>) {
        // Each emitted list becomes a new list of the same length and order.
        collector.emit(value.map { it.toDomain() })
    }
}
