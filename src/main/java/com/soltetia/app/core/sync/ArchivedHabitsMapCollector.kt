package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.Habit
import kotlinx.coroutines.flow.FlowCollector

class ArchivedHabitsMapCollector<T>(
    private val collector: FlowCollector<List<Habit>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Only the List type is checked here; a wrong element type fails inside map, and null
        // throws.
        collector.emit((value as List<HabitEntity>).map { it.toDomain() })
    }
}
