/*
 * Presents a flow of daily log entity lists as domain daily logs; collecting it collects the
 * upstream through a LogsForHabitMapCollector that converts each emitted list.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.HabitDailyLogEntity
import com.soltetia.app.domain.HabitDailyLog
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class LogsForHabitMapFlow(
    private val flow: Flow<List<HabitDailyLogEntity>>,
) : Flow<List<HabitDailyLog>> {
    override suspend fun collect(collector: FlowCollector<List<HabitDailyLog>>) {
        flow.collect(LogsForHabitMapCollector(collector))
    }
}
