/*
 * Presents a flow of habit entity lists as a flow of domain habit lists. Each collect starts a new
 * upstream collection that routes every emission through ObserveActiveHabitsCollector.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.domain.Habit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveActiveHabitsFlow(
    private val upstream: Flow<List<HabitEntity>>
) : Flow<List<Habit>> {
    override suspend fun collect(collector: FlowCollector<List<Habit>>) {
        upstream.collect(ObserveActiveHabitsCollector(collector))
    }
}
