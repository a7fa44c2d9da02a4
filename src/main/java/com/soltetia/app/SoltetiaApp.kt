/*
 * Sets up the application at process start. It creates the reminder notification channel and the
 * shared container, and reapplies any saved locale immediately. On a background scope it then
 * makes sure app state exists and applies its preferred locale when the locale was confirmed at
 * registration.
 */
package com.soltetia.app

import android.app.Application
import com.soltetia.app.feature.notifications.HabitReminderScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SoltetiaApp : Application() {
    /**
     * Assigned only in onCreate; reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var container: AppContainer
        private set
    /**
     * SupervisorJob keeps one failed child from cancelling the scope; the IO dispatcher fits
     * database work.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        HabitReminderScheduler.ensureChannel(this)
        container = AppContainer(this)
        container.localeApplier.applySavedLocaleIfPresent()
        appScope.launch {
            val state = container.repository.ensureAppState()
            if (state.localeConfirmedOnRegister) {
                // Switches to Main because this coroutine runs on IO.
                withContext(Dispatchers.Main) { container.localeApplier.apply(state.preferredLocale) }
            }
        }
        container.adMobManager.initializeAndPreload()
    }
}
