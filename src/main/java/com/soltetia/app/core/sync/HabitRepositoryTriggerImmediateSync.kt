package com.soltetia.app.core.sync

import kotlinx.coroutines.CancellationException

internal suspend fun HabitRepository.triggerImmediateSyncIfLoggedIn(): Boolean {
    // Any failure from syncNow is swallowed and reported as false; cancellation is passed on.
    return try {
        syncNow()
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        false
    }
}
