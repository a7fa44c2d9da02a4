/*
 * Exposes a flow of habit entity lists as a flow of domain habit lists by routing collection
 * through an ArchivedHabitsMapCollector.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.domain.Habit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ArchivedHabitsMapFlow(
    private val flow: Flow<List<HabitEntity>>,
) : Flow<List<Habit>> {
    override suspend fun collect(collector: FlowCollector<List<Habit>>) {
        flow.collect(ArchivedHabitsMapCollector(collector))
    }
}
