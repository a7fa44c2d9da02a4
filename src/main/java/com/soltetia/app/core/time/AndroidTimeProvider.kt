/*
 * Supplies TimeProvider values from the device clocks and the system default time zone.
 */
package com.soltetia.app.core.time

import android.os.SystemClock
import java.time.LocalDate
import java.time.ZoneId

class AndroidTimeProvider : TimeProvider {
    override fun nowEpochMs(): Long = System.currentTimeMillis()

    /**
     * Elapsed realtime counts from boot and is unaffected by wall-clock changes, so it suits
     * measuring durations.
     */
    override fun elapsedRealtimeMs(): Long = SystemClock.elapsedRealtime()

    override fun todayLocalDate(): LocalDate = LocalDate.now(currentZoneId())

    override fun currentZoneId(): ZoneId = ZoneId.systemDefault()
}
