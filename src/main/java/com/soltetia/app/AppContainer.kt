/*
 * Builds the app's shared services once and wires them together. The API client gets locale and
 * device id through lambdas that read the stored app state each time they are invoked, so they see
 * the current values rather than ones fixed at construction. The repository combines database, API
 * client, clock and locale applier, and billing passes completed purchases to that repository.
 */
package com.soltetia.app

import android.app.Application
import com.soltetia.app.core.database.SoltetiaDatabase
import com.soltetia.app.core.datastore.KeystoreEncryptedTokenStore
import com.soltetia.app.core.i18n.AndroidLocaleApplier
import com.soltetia.app.core.network.SoltetiaApiClient
import com.soltetia.app.core.sync.HabitRepository
import com.soltetia.app.core.time.AndroidTimeProvider
import com.soltetia.app.feature.monetization.AdMobRewardedManager
import com.soltetia.app.feature.monetization.PlayBillingManager

class AppContainer(
    app: Application,
) {
    val timeProvider = AndroidTimeProvider()
    val database = SoltetiaDatabase.getInstance(app)
    val tokenStore = KeystoreEncryptedTokenStore(app)
    val localeApplier = AndroidLocaleApplier(app)
    val apiClient = SoltetiaApiClient(
        // The host side (tests, start command) points runs at its stand-in server.
        baseUrl = System.getProperty("soltetia.api.base_url") ?: BuildConfig.API_BASE_URL,
        tokenStore = tokenStore,
        localeProvider = { database.appStateDao().getState()?.preferredLocale ?: "en" },
        deviceIdProvider = { database.appStateDao().getState()?.localDeviceId ?: "unknown-device" },
    )
    /**
     * Property initializers run top to bottom, so this must stay below database and apiClient, and
     * billingManager must stay below it.
     */
    val repository = HabitRepository(
        context = app,
        database = database,
        apiClient = apiClient,
        timeProvider = timeProvider,
        localeApplier = localeApplier,
    )
    val adMobManager = AdMobRewardedManager(app)
    /**
     * Each purchase reported as purchased is passed with its base plan id and token to
     * repository.activateProSubscription.
     */
    val billingManager = PlayBillingManager(
        context = app,
        onPurchasePurchased = { basePlanId, token ->
            repository.activateProSubscription(basePlanId, token)
        },
    )
}
