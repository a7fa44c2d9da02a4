package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.Habit
import kotlinx.coroutines.flow.FlowCollector

class HabitMapCollector<T>(
    private val collector: FlowCollector<Habit?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null entity maps to null, so downstream sees absence rather than an error.
        collector.emit((value as HabitEntity?)?.toDomain())
    }
}
