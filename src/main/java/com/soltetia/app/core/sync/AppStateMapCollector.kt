package com.soltetia.app.core.sync

import com.soltetia.app.core.database.LocalAppStateEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.LocalAppState
import kotlinx.coroutines.flow.FlowCollector

class AppStateMapCollector(
    private val collector: FlowCollector<LocalAppState?>,
) : FlowCollector<LocalAppStateEntity?> {
    /**
     * Suspends until the downstream collector has handled the converted value.
     */
    override suspend fun emit(value: LocalAppStateEntity?) {
        // A null upstream value passes through as null.
        collector.emit(value?.toDomain())
    }
}
