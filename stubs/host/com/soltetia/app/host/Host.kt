// Host side of a run: what a device and the app's servers would
// provide and Robolectric does not. Installs the AndroidKeyStore stand-in and starts the API stand-in.
package com.soltetia.app.host

import androidx.startup.InitializationProvider
import org.robolectric.Robolectric

object Host {
    const val BASE_URL_PROPERTY = "soltetia.api.base_url"

    private var baseUrl: String? = null

    /** The running API stand-in (tests read its log and expire its tokens). */
    lateinit var server: StandInApiServer
        private set

    /** Idempotent; call before the app is created so AppContainer picks up the base URL. */
    @Synchronized
    fun start(): String {
        baseUrl?.let { return it }
        StandInKeyStoreProvider.install()
        server = StandInApiServer()
        // SoltetiaApiClient appends "/api/v1/..." to this.
        val url = server.start()
        System.setProperty(BASE_URL_PROPERTY, url)
        baseUrl = url
        return url
    }

    /**
     * What a device does at process start once the Application exists and Robolectric skips: runs
     * the merged manifest's androidx.startup provider (WorkManager's initializer among its entries).
     * Initializers that already ran in this JVM are not run again.
     */
    fun startProcess() {
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.soltetia.app.androidx-startup")
    }
}
