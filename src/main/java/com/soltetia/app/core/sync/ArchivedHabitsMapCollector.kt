package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.Habit
import kotlinx.coroutines.flow.FlowCollector

class ArchivedHabitsMapCollector(
    private val collector: FlowCollector<List<Habit>>,
) : FlowCollector<List<HabitEntity>> {
    override suspend fun emit(value: List<HabitEntity>) {
        collector.emit(value.map { it.toDomain() })
    }
}
