/*
 * Presents an entity flow as a domain app state flow by collecting the upstream through an
 * AppStateMapCollector that converts each value.
 */
package com.soltetia.app.core.sync

import com.soltetia.app.core.database.LocalAppStateEntity
import com.soltetia.app.domain.LocalAppState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class AppStateMapFlow(private val flow: Flow<LocalAppStateEntity?>) : Flow<LocalAppState?> {
    override suspend fun collect(collector: FlowCollector<LocalAppState?>) {
        flow.collect(AppStateMapCollector(collector))
    }
}
