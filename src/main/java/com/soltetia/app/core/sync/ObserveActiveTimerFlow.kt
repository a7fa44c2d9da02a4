/*
 * Presents a nullable timer-state entity flow as a flow of ActiveTimerSnapshot values. Each
 * collect starts a new upstream collection whose emissions, nulls included, pass through
 * ObserveActiveTimerCollector.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.ActiveTimerStateEntity
import com.soltetia.app.domain.ActiveTimerSnapshot
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class ObserveActiveTimerFlow(
    private val upstream: Flow<ActiveTimerStateEntity?>
) : Flow<ActiveTimerSnapshot?> {
    override suspend fun collect(collector: FlowCollector<ActiveTimerSnapshot?>) {
        upstream.collect(ObserveActiveTimerCollector(collector))
    }
}
