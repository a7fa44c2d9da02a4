/*
 * Declares the clock and time-zone reads, so callers can get time through one interface.
 */
package com.soltetia.app.core.time

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

interface TimeProvider {
    fun nowEpochMs(): Long
    /**
     * Formats nowEpochMs as an ISO-8601 UTC instant; for example, 0 gives 1970-01-01T00:00:00Z.
     */
    fun nowIsoTimestamp(): String = Instant.ofEpochMilli(nowEpochMs()).toString()
    fun elapsedRealtimeMs(): Long
    fun todayLocalDate(): LocalDate
    fun currentZoneId(): ZoneId
}
