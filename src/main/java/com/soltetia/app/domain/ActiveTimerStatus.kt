/*
 * Enumerates whether an active timer is running or paused.
 */
package com.soltetia.app.domain

enum class ActiveTimerStatus {
    RUNNING,
    PAUSED,
}
