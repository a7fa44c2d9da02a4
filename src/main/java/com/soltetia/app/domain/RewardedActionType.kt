/*
 * Lists the actions that MonetizationPolicy may gate behind a rewarded ad.
 */
package com.soltetia.app.domain

enum class RewardedActionType {
    CREATE_EXTRA_HABIT,
    UNLOCK_WEEK_LOGS,
    FREEZE_STREAK,
    VIEW_STATS,
    FIRST_DAILY_LOG,
}
