/*
 * Enumerates the four statuses that a daily log entry can hold.
 */
package com.soltetia.app.domain

enum class DailyLogStatus {
    COMPLETED,
    PARTIAL,
    FROZEN,
    MISSED,
}
