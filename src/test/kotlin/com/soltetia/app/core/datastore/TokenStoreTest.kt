/*
 * Checks on Robolectric that the keystore-backed token store never keeps either token as readable
 * text in its preferences file, that a second instance on the same context reads both back, that
 * saving the same tokens again gives different stored text, and that clear() removes them for
 * every instance. StandInKeyStoreProvider is installed after the first store is built and before
 * any read or write.
 */
package com.soltetia.app.core.datastore

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.soltetia.app.host.StandInKeyStoreProvider
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TokenStoreTest {
    @Test
    fun tokensAreStoredEncryptedAndReadBackAfterRestart() = runBlocking {
        val context: Application = ApplicationProvider.getApplicationContext()
        // Built before the provider exists, as at app start: the keystore is touched only on use.
        val store = KeystoreEncryptedTokenStore(context)
        StandInKeyStoreProvider.install()
        assertNull(store.getAccessToken())

        store.saveTokens("access-plain-123", "refresh-plain-456")
        // Joins every value in the preferences file into one string; both tokens contain "plain",
        // so a match would mean a token was stored as text.
        val stored = context.getSharedPreferences("soltetia_tokens", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored.contains("plain"))

        // A second instance (the next app start) decrypts with the same keystore key.
        val reopened = KeystoreEncryptedTokenStore(context)
        assertEquals("access-plain-123", reopened.getAccessToken())
        assertEquals("refresh-plain-456", reopened.getRefreshToken())

        // Each save draws a fresh IV, so the same token never encrypts to the same text.
        reopened.saveTokens("access-plain-123", "refresh-plain-456")
        val again = context.getSharedPreferences("soltetia_tokens", Context.MODE_PRIVATE).all.values.joinToString()
        assertFalse(stored == again)

        reopened.clear()
        // The original instance sees the clear made through the reopened one, because both read
        // the same preferences file.
        assertNull(store.getAccessToken())
        assertNull(store.getRefreshToken())
    }
}
