package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.Habit
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each emitted entity list to domain habits; an empty list passes on as empty.
 */
class ObserveActiveHabitsCollector(
    private val downstream: FlowCollector<List<Habit>>
) : FlowCollector<List<HabitEntity>> {
    override suspend fun emit(value: List<HabitEntity>) {
        downstream.emit(value.map { it.toDomain() })
    }
}
