/*
 * Converts each nullable timer-state entity to a nullable domain snapshot and forwards it
 * downstream. A null entity is forwarded as null, so the absence of a timer still reaches
 * collectors.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.ActiveTimerStateEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.ActiveTimerSnapshot
import kotlinx.coroutines.flow.FlowCollector

class ObserveActiveTimerCollector(
    private val downstream: FlowCollector<ActiveTimerSnapshot?>
) : FlowCollector<ActiveTimerStateEntity?> {
    override suspend fun emit(value: ActiveTimerStateEntity?) {
        downstream.emit(value?.toDomain())
    }
}
