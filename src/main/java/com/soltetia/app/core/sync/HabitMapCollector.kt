package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.Habit
import kotlinx.coroutines.flow.FlowCollector

class HabitMapCollector(
    private val collector: FlowCollector<Habit?>,
) : FlowCollector<HabitEntity?> {
    override suspend fun emit(value: HabitEntity?) {
        // A null entity maps to null, so downstream sees absence rather than an error.
        collector.emit(value?.toDomain())
    }
}
