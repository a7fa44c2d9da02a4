/*
 * Wraps an OkHttp client for the app's JSON HTTP API, covering email auth, password reset, locale
 * updates, sync push and pull, subscription verification, logout and account deletion. Each public
 * call serializes its DTO, then goes through postJson or requestJson to executeRawRequest, which
 * builds the request, sends it on the IO dispatcher and either returns the response text or throws
 * ApiException. The TokenStore is shared state: the auth endpoints write tokens, authenticated
 * calls read the access token, and a single refresh through tryRefreshTokens is attempted when a
 * call gets a 401.
 */
package com.soltetia.app.core.network

import com.soltetia.app.core.datastore.TokenStore
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SoltetiaApiClient(
    private val baseUrl: String = "https://app.example",
    private val tokenStore: TokenStore,
    private val localeProvider: suspend () -> String,
    private val deviceIdProvider: suspend () -> String
) {
    /**
     * Unknown response fields are ignored, so extra server fields don't break decoding, and
     * default-valued DTO properties are still written into request bodies.
     */
    val json: Json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private val mediaTypeJson = "application/json; charset=utf-8".toMediaType()
    /**
     * One client with fixed timeouts serves every call, including the token refresh request.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(20, TimeUnit.SECONDS)
        .build()

    suspend fun registerByEmail(request: RegisterEmailRequestDto): AuthResponseDto {
        val resp = postJson<AuthResponseDto>("/api/v1/auth/register", json.encodeToString(RegisterEmailRequestDto.serializer(), request), authenticated = false)
        // Tokens are stored only after the response decodes; a failed call throws before this line
        // and leaves the stored tokens unchanged.
        tokenStore.saveTokens(resp.accessToken, resp.refreshToken)
        return resp
    }

    suspend fun loginByEmail(request: LoginEmailRequestDto): AuthResponseDto {
        val resp = postJson<AuthResponseDto>("/api/v1/auth/login", json.encodeToString(LoginEmailRequestDto.serializer(), request), authenticated = false)
        tokenStore.saveTokens(resp.accessToken, resp.refreshToken)
        return resp
    }

    suspend fun forgotPassword(email: String): OkResponseDto {
        return postJson(
            path = "/api/v1/auth/forgot-password",
            body = json.encodeToString(ForgotPasswordRequestDto.serializer(), ForgotPasswordRequestDto(email)),
            authenticated = false
        )
    }

    suspend fun resetPassword(email: String, code: String, newPassword: String): OkResponseDto {
        return postJson(
            path = "/api/v1/auth/reset-password",
            body = json.encodeToString(
                ResetPasswordRequestDto.serializer(),
                ResetPasswordRequestDto(
                    email = email,
                    code = code,
                    newPassword = newPassword
                )
            ),
            authenticated = false
        )
    }

    suspend fun updatePreferredLocale(localeCode: String): OkResponseDto {
        return requestJson<OkResponseDto>(
            method = "PATCH",
            path = "/api/v1/users/me/locale",
            rawBody = json.encodeToString(UpdateLocaleRequestDto.serializer(), UpdateLocaleRequestDto(preferredLocale = localeCode)),
            authenticated = true
        )
    }

    suspend fun pushSync(payload: SyncPushRequestDto): SyncPushResponseDto {
        return postJson("/api/v1/sync/push", json.encodeToString(SyncPushRequestDto.serializer(), payload), authenticated = true)
    }

    /**
     * The query string is built by hand, which works because both values are numbers; pullSync(42)
     * requests /api/v1/sync/pull?sinceVersion=42&limit=250.
     */
    suspend fun pullSync(sinceVersion: Long, limit: Int = 250): SyncPullResponseDto {
        return requestJson(
            method = "GET",
            path = "/api/v1/sync/pull?sinceVersion=$sinceVersion&limit=$limit",
            rawBody = null,
            authenticated = true
        )
    }

    suspend fun verifySubscription(
        basePlanId: String,
        purchaseToken: String
    ): VerifySubscriptionResponseDto {
        return postJson(
            path = "/api/v1/monetization/verify-subscription",
            body = json.encodeToString(
                VerifySubscriptionRequestDto.serializer(),
                VerifySubscriptionRequestDto(
                    basePlanId = basePlanId,
                    purchaseToken = purchaseToken
                )
            ),
            authenticated = true
        )
    }

    suspend fun logout() {
        val refresh = tokenStore.getRefreshToken()
        // With no stored refresh token the server call is skipped and only the local clear runs.
        if (!refresh.isNullOrBlank()) {
            // Server-side logout is best effort; local tokens are cleared regardless.
            runCatching {
                postJson<OkResponseDto>(
                    "/api/v1/auth/logout",
                    JsonObject(mapOf("refreshToken" to JsonPrimitive(refresh))).toString(),
                    authenticated = false
                )
            }
        }
        tokenStore.clear()
    }

    suspend fun deleteAccount(): OkResponseDto {
        val response = requestJson<OkResponseDto>(
            method = "DELETE",
            path = "/api/v1/users/me",
            rawBody = null,
            authenticated = true,
        )
        // Local tokens are cleared only when the delete succeeds; an ApiException from the request
        // skips this and keeps the session.
        tokenStore.clear()
        return response
    }

    /**
     * Reified T lets decodeFromString pick the response serializer from the call site, using the
     * lenient json instance above.
     */
    private suspend inline fun <reified T> postJson(
        path: String,
        body: String,
        authenticated: Boolean
    ): T {
        val responseText = executeRawRequest("POST", path, body, authenticated, allowRetryRefresh = true)
        return json.decodeFromString(responseText)
    }

    private suspend inline fun <reified T> requestJson(
        method: String,
        path: String,
        rawBody: String?,
        authenticated: Boolean
    ): T {
        val responseText = executeRawRequest(method, path, rawBody, authenticated, allowRetryRefresh = true)
        return json.decodeFromString(responseText)
    }

    private suspend fun executeRawRequest(
        method: String,
        path: String,
        rawBody: String?,
        authenticated: Boolean,
        allowRetryRefresh: Boolean
    ): String = withContext(Dispatchers.IO) {
        // The locale is fetched on every request, so a changed language applies to the next call
        // without rebuilding the client.
        val locale = localeProvider()
        val builder = Request.Builder()
            .url("${baseUrl.trimEnd('/')}$path")
            .header("Accept-Language", locale)
            .header("Accept", "application/json")

        // A missing access token fails right away as a 401 ApiException without touching the
        // network, and no refresh is attempted for it.
        if (authenticated) {
            val token = tokenStore.getAccessToken()
                ?: throw ApiException(401, "Missing access token")
            builder.header("Authorization", "Bearer $token")
        }

        // POST and PATCH send "{}" when no body is given, so the server always gets a JSON body
        // for those methods.
        when (method) {
            "GET" -> builder.get()
            "POST" -> builder.post((rawBody ?: "{}").toRequestBody(mediaTypeJson))
            "PATCH" -> builder.patch((rawBody ?: "{}").toRequestBody(mediaTypeJson))
            "DELETE" -> builder.delete()
        }

        // execute() blocks the thread, which is why the whole function runs in
        // withContext(Dispatchers.IO).
        val response = client.newCall(builder.build()).execute()
        response.use { resp ->
            // On a 401, refresh the tokens once and repeat the request without further retries.
            if (resp.code == 401 && authenticated && allowRetryRefresh) {
                // If the refresh fails, control falls through and the original 401 is thrown as an
                // ApiException; the retried call runs inside this use block, so the first response
                // is closed only after the retry returns.
                val refreshed = tryRefreshTokens()
                if (refreshed) {
                    return@withContext executeRawRequest(method, path, rawBody, authenticated = true, allowRetryRefresh = false)
                }
            }
            // The body can be read only once, so it is kept here for both the error message and
            // the success result.
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) {
                // Prefers a "message" field, then "error"; a non-JSON body or a non-primitive
                // value makes this null. For example, a 400 with {"error":"bad code"} throws "bad
                // code", while a 500 with an empty body throws "HTTP 500".
                val cleanMessage = runCatching {
                    val obj = json.parseToJsonElement(body).jsonObject
                    obj["message"]?.jsonPrimitive?.content
                        ?: obj["error"]?.jsonPrimitive?.content
                }.getOrNull()
                throw ApiException(
                    statusCode = resp.code,
                    message = cleanMessage?.takeIf { it.isNotBlank() } ?: body.ifBlank { "HTTP ${resp.code}" }
                )
            }
            body
        }
    }

    /**
     * Sends the refresh request directly through the client, without the Authorization or
     * Accept-Language headers, and returns false on a missing refresh token, a non-success status,
     * a network error or an unparsable body; tokens are replaced only when the response decodes.
     */
    private suspend fun tryRefreshTokens(): Boolean {
        val refresh = tokenStore.getRefreshToken() ?: return false
        val deviceId = deviceIdProvider()
        val reqBody = json.encodeToString(RefreshTokenRequestDto.serializer(), RefreshTokenRequestDto(refreshToken = refresh, deviceId = deviceId))
        val req = Request.Builder()
            .url("${baseUrl.trimEnd('/')}/api/v1/auth/refresh")
            .post(reqBody.toRequestBody(mediaTypeJson))
            .build()

        return runCatching {
            client.newCall(req).execute().use { resp ->
                if (!resp.isSuccessful) return false
                val body = resp.body?.string().orEmpty()
                val parsed = json.decodeFromString<RefreshResponseDto>(body)
                tokenStore.saveTokens(parsed.accessToken, parsed.refreshToken)
                true
            }
        }.getOrElse {
            false
        }
    }
}
