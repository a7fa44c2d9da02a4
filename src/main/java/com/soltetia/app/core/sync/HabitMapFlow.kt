/*
 * Turns a flow of nullable habit entities into a flow of nullable domain habits by collecting
 * through a HabitMapCollector.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitEntity
import com.soltetia.app.domain.Habit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class HabitMapFlow(private val flow: Flow<HabitEntity?>) : Flow<Habit?> {
    override suspend fun collect(collector: FlowCollector<Habit?>) {
        flow.collect(HabitMapCollector(collector))
    }
}
