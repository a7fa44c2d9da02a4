/*
 * Exposes a flow of daily log entity lists as domain daily log lists; each collect call wraps the
 * downstream collector in a new LogsBetweenMapCollector.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.domain.HabitDailyLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LogsBetweenMapFlow(
    private val flow: Flow<List<HabitDailyLogEntity>>,
) : Flow<List<HabitDailyLog>> {
    override suspend fun collect(collector: FlowCollector<List<HabitDailyLog>>) {
        flow.collect(LogsBetweenMapCollector(collector))
    }
}
