/*
 * Defines a session token store: two nullable reads, a paired save and a wipe of both.
 */
package com.soltetia.app.core.datastore

/**
 * Where SoltetiaApiClient keeps the session's tokens. Null means no session is stored.
 */
interface TokenStore {
    suspend fun getAccessToken(): String?

    suspend fun getRefreshToken(): String?

    suspend fun saveTokens(accessToken: String, refreshToken: String)

    suspend fun clear()
}
