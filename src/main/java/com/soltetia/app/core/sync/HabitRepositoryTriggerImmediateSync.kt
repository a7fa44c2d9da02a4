package com.soltetia.app.core.sync

internal suspend fun HabitRepository.triggerImmediateSyncIfLoggedIn(): Boolean {
    // Any Throwable from syncNow is swallowed and reported as false.
    return try {
        syncNow()
    } catch (_: Throwable) {
        false
    }
}
