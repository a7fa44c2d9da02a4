package com.soltetia.app.core.sync

import com.soltetia.app.core.database.LocalAppStateEntity
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.LocalAppState
import kotlinx.coroutines.flow.FlowCollector

class AppStateMapCollector<T>(
    private val collector: FlowCollector<LocalAppState?>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // A null upstream value passes through as null; any other non-entity value fails this
        // cast.
        collector.emit((value as LocalAppStateEntity?)?.toDomain())
    }
}
