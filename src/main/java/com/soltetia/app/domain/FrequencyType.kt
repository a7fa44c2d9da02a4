/*
 * Enumerates schedule frequencies: every day, specific days, or a count per week.
 */
package com.soltetia.app.domain

enum class FrequencyType {
    DAILY,
    SPECIFIC_DAYS,
    TIMES_PER_WEEK,
}
