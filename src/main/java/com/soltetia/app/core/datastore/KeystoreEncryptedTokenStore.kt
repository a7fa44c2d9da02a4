/*
 * Stores the access and refresh tokens encrypted with an AES-GCM key kept in the Android Keystore.
 * A write encrypts each token and puts the Base64 text in a private preferences file. A read
 * decodes the text, splits off the IV and decrypts, returning null for anything absent or
 * undecryptable. The key is created under a fixed alias on first use and reused after that, and
 * all file and crypto work runs on the IO dispatcher.
 */
package com.soltetia.app.core.datastore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Keeps both tokens in SharedPreferences as Base64(iv + AES/GCM ciphertext). The AES key lives in
 * the Android Keystore and never leaves it, so the prefs file alone does not reveal a token.
 */
class KeystoreEncryptedTokenStore(context: Context) : TokenStore {
    /**
     * The application context is kept so the store never holds an Activity; MODE_PRIVATE limits
     * the file to this app.
     */
    private val prefs = context.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // The keystore is first touched on the first token read or write, not at construction: the
    // app builds this store at start, before a host may have its keystore provider in place.
    private val key: SecretKey by lazy { loadOrCreateKey() }

    override suspend fun getAccessToken(): String? = read(KEY_ACCESS)

    override suspend fun getRefreshToken(): String? = read(KEY_REFRESH)

    /**
     * Both tokens are written in one commit, so the pair is stored together, and commit writes
     * before returning.
     */
    override suspend fun saveTokens(accessToken: String, refreshToken: String) = withContext(Dispatchers.IO) {
        prefs.edit()
            .putString(KEY_ACCESS, encrypt(accessToken))
            .putString(KEY_REFRESH, encrypt(refreshToken))
            .commit()
        // The block's last expression is its result, so this Unit makes the function return Unit
        // instead of commit's Boolean.
        Unit
    }

    override suspend fun clear() = withContext(Dispatchers.IO) {
        prefs.edit().remove(KEY_ACCESS).remove(KEY_REFRESH).commit()
        Unit
    }

    private suspend fun read(name: String): String? = withContext(Dispatchers.IO) {
        val stored = prefs.getString(name, null) ?: return@withContext null
        // A value that no longer decrypts (the key was lost, e.g. after a restore to another
        // device) counts as no session, so the user signs in again.
        runCatching { decrypt(stored) }.getOrNull()
    }

    private fun loadOrCreateKey(): SecretKey {
        // load(null) is required before the Android Keystore can be queried. An existing key under
        // the alias is reused so that earlier ciphertexts still decrypt.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        (keyStore.getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The key is restricted to GCM with no padding, the only mode this class uses.
        generator.init(
            KeyGenParameterSpec.Builder(
                KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
            )
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build()
        )
        return generator.generateKey()
    }

    private fun encrypt(plain: String): String {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The keystore picks a fresh random IV for every encryption; it is stored in front.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        // The IV exists only after init, so it is read between init and doFinal.
        val iv = cipher.iv
        val sealed = cipher.doFinal(plain.toByteArray(Charsets.UTF_8))
        // Stored layout: IV_BYTES of IV, then the ciphertext with the GCM tag appended; NO_WRAP
        // keeps it on one line.
        return Base64.encodeToString(iv + sealed, Base64.NO_WRAP)
    }

    private fun decrypt(stored: String): String {
        val bytes = Base64.decode(stored, Base64.NO_WRAP)
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // The first IV_BYTES bytes are the IV. A wrong key or altered bytes make doFinal throw,
        // and read turns that into null.
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES))
        return String(cipher.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "soltetia_token_key"
        const val PREFS_NAME = "soltetia_tokens"
        const val KEY_ACCESS = "access_token"
        const val KEY_REFRESH = "refresh_token"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val IV_BYTES = 12
        const val TAG_BITS = 128
    }
}
