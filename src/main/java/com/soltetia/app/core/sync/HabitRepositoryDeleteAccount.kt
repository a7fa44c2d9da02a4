/*
 * Wipes local account data. It deletes the outbox, freezes, active timers, timer sessions, daily
 * logs and habits. It keeps the app state row but resets its login, sync version, pro entitlement,
 * freeze and credit fields.
 */
package com.soltetia.app.core.sync

suspend fun HabitRepository.deleteAccountSteps(nowMs: Long) {
    outboxDao.deleteAll()
    freezeDao.deleteAll()
    timerDao.deleteAllActiveTimers()
    timerDao.deleteAllSessions()
    dailyLogDao.deleteAll()
    habitDao.deleteAll()
    // If no state row exists, none is created.
    val curr = appStateDao.getState()
    // Clear the account-bound fields of the stored app state, if there is one.
    if (curr != null) {
        appStateDao.upsert(
            curr.copy(
                loggedInUserId = null,
                loggedInEmail = null,
                lastPullServerVersion = 0L,
                isProCached = 0,
                proEntitlementUntilMs = null,
                proMonthlyFreezesRemaining = 0,
                extraHabitCredits = 0,
                weekEditUnlockedUntilMs = 0L,
                updatedAtMs = nowMs,
            )
        )
    }
}
