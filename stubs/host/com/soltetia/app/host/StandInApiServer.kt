// Stand-in for the app's HTTP API: a small working
// replacement on 127.0.0.1, in memory, doing the real work (accounts, tokens, reset codes, locale,
// deletion, sync push/pull per user). It sends no mail: reset codes go to its own log.
package com.soltetia.app.host

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Serves JSON over an HttpServer on loopback, keeping all state in memory. Each request is routed
 * by method and trimmed path while holding one lock, so the maps and users are changed by one
 * handler at a time. An ApiError becomes its own status with a message, and any other exception
 * becomes 400. Register and login issue a refresh and access token pair, and refresh swaps the
 * pair for a new one. Push applies each mutationId once and raises the per-user version. Pull
 * returns pages of the entities newer than sinceVersion, in version order.
 */
class StandInApiServer {
    private class ApiError(val status: Int, override val message: String) : RuntimeException(message)

    private class User(
        val id: String,
        val email: String,
        var displayName: String,
        var preferredLocale: String,
        var timezone: String,
        var salt: ByteArray,
        var passwordHash: ByteArray,
    ) {
        var version = 0L
        val entities = HashMap<String, Stored>() // "TYPE/id" -> latest state
        val appliedMutationIds = HashSet<String>()
    }

    private class Stored(val type: String, val version: Long, val body: JsonObject)
    private class AccessToken(val userId: String, val refreshToken: String, var expiresAtMs: Long)
    private class ResetCode(val code: String, val expiresAtMs: Long)

    private val lock = Any()
    private val usersById = HashMap<String, User>()
    private val usersByEmail = HashMap<String, User>()
    private val refreshTokens = HashMap<String, String>() // refresh token -> user id
    private val accessTokens = HashMap<String, AccessToken>()
    private val resetCodes = HashMap<String, ResetCode>() // email -> code
    private val random = SecureRandom()
    private val json = Json { ignoreUnknownKeys = true }

    /** The server's own log (also printed); forgot-password writes the reset code here. */
    val log: MutableList<String> = CopyOnWriteArrayList()

    private var server: HttpServer? = null

    /** Starts on 127.0.0.1 at a free port and returns the base URL the app's client appends "/api/v1/..." to. */
    fun start(): String {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        http.executor = Executors.newCachedThreadPool { r -> Thread(r, "stand-in-api").apply { isDaemon = true } }
        http.createContext("/") { exchange -> handle(exchange) }
        http.start()
        server = http
        return "http://127.0.0.1:${http.address.port}"
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** Test hook: every access token issued so far expires now, so the next call must refresh. */
    fun expireAccessTokens() = synchronized(lock) {
        accessTokens.values.forEach { it.expiresAtMs = 0L }
    }

    private fun writeLog(line: String) {
        log += line
        println("[stand-in api] $line")
    }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path.trimEnd('/')
        val query = parseQuery(exchange.requestURI.rawQuery)
        val (status, body) = try {
            val request = exchange.requestBody.readBytes().decodeToString()
            200 to route(method, path, query, request, exchange.requestHeaders.getFirst("Authorization"))
        } catch (e: ApiError) {
            e.status to buildJsonObject { put("message", e.message) }
        } catch (e: Exception) {
            400 to buildJsonObject { put("message", "Bad request: ${e.message}") }
        }
        writeLog("$method $path -> $status")
        val bytes = body.toString().encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, query: Map<String, String>, request: String, authorization: String?): JsonObject {
        fun body(): JsonObject = if (request.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(request).jsonObject
        synchronized(lock) {
            return when ("$method $path") {
                "POST /api/v1/auth/register" -> register(body())
                "POST /api/v1/auth/login" -> login(body())
                "POST /api/v1/auth/refresh" -> refresh(body())
                "POST /api/v1/auth/logout" -> logout(body())
                "POST /api/v1/auth/forgot-password" -> forgotPassword(body())
                "POST /api/v1/auth/reset-password" -> resetPassword(body())
                "PATCH /api/v1/users/me/locale" -> updateLocale(authenticate(authorization), body())
                "DELETE /api/v1/users/me" -> deleteAccount(authenticate(authorization))
                "POST /api/v1/sync/push" -> push(authenticate(authorization), body())
                "GET /api/v1/sync/pull" -> pull(authenticate(authorization), query)
                "POST /api/v1/monetization/verify-subscription" -> verifySubscription(authenticate(authorization), body())
                else -> throw ApiError(404, "No route for $method $path")
            }
        }
    }

    // --- accounts and tokens ---

    private fun register(body: JsonObject): JsonObject {
        val email = body.str("email").trim().lowercase()
        val password = body.str("password")
        if (!EMAIL.matches(email)) throw ApiError(400, "Invalid email address")
        if (password.length < MIN_PASSWORD_LENGTH) throw ApiError(400, "Password must be at least $MIN_PASSWORD_LENGTH characters")
        if (usersByEmail.containsKey(email)) throw ApiError(409, "An account with this email already exists")
        val salt = ByteArray(16).also(random::nextBytes)
        val user = User(
            id = UUID.randomUUID().toString(),
            email = email,
            displayName = body.optStr("displayName").orEmpty(),
            preferredLocale = body.optStr("preferredLocale") ?: "en",
            timezone = body.optStr("timezone") ?: "UTC",
            salt = salt,
            passwordHash = hash(password, salt),
        )
        usersById[user.id] = user
        usersByEmail[email] = user
        return authResponse(user)
    }

    private fun login(body: JsonObject): JsonObject {
        val user = usersByEmail[body.str("email").trim().lowercase()]
        if (user == null || !MessageDigest.isEqual(hash(body.str("password"), user.salt), user.passwordHash)) {
            throw ApiError(401, "Invalid email or password")
        }
        return authResponse(user)
    }

    private fun refresh(body: JsonObject): JsonObject {
        val old = body.str("refreshToken")
        val userId = refreshTokens.remove(old) ?: throw ApiError(401, "Invalid refresh token")
        // Rotation: the old refresh token and the access tokens issued with it stop working.
        accessTokens.values.removeIf { it.refreshToken == old }
        val (access, refresh) = issueTokens(userId)
        return buildJsonObject {
            put("accessToken", access)
            put("refreshToken", refresh)
        }
    }

    private fun logout(body: JsonObject): JsonObject {
        val refresh = body.str("refreshToken")
        refreshTokens.remove(refresh)
        accessTokens.values.removeIf { it.refreshToken == refresh }
        return ok()
    }

    private fun forgotPassword(body: JsonObject): JsonObject {
        val email = body.str("email").trim().lowercase()
        // Answers the same whether or not the account exists, so emails can't be probed.
        if (usersByEmail.containsKey(email)) {
            val code = (random.nextInt(900_000) + 100_000).toString()
            resetCodes[email] = ResetCode(code, System.currentTimeMillis() + RESET_CODE_TTL_MS)
            writeLog("reset code for $email: $code")
        }
        return ok()
    }

    private fun resetPassword(body: JsonObject): JsonObject {
        val email = body.str("email").trim().lowercase()
        val entry = resetCodes[email]
        val user = usersByEmail[email]
        if (user == null || entry == null || entry.expiresAtMs < System.currentTimeMillis() || entry.code != body.str("code").trim()) {
            throw ApiError(400, "Invalid or expired reset code")
        }
        val newPassword = body.str("newPassword")
        if (newPassword.length < MIN_PASSWORD_LENGTH) throw ApiError(400, "Password must be at least $MIN_PASSWORD_LENGTH characters")
        resetCodes.remove(email)
        user.salt = ByteArray(16).also(random::nextBytes)
        user.passwordHash = hash(newPassword, user.salt)
        revokeAll(user.id)
        return ok()
    }

    private fun updateLocale(user: User, body: JsonObject): JsonObject {
        val locale = body.str("preferredLocale").trim()
        if (locale.isEmpty()) throw ApiError(400, "preferredLocale is required")
        user.preferredLocale = locale
        return ok()
    }

    private fun deleteAccount(user: User): JsonObject {
        usersById.remove(user.id)
        usersByEmail.remove(user.email)
        resetCodes.remove(user.email)
        revokeAll(user.id)
        return ok()
    }

    private fun authenticate(authorization: String?): User {
        val token = authorization?.removePrefix("Bearer ")?.trim() ?: throw ApiError(401, "Missing access token")
        val entry = accessTokens[token] ?: throw ApiError(401, "Invalid access token")
        if (entry.expiresAtMs <= System.currentTimeMillis()) throw ApiError(401, "Access token expired")
        return usersById[entry.userId] ?: throw ApiError(401, "Account no longer exists")
    }

    private fun authResponse(user: User): JsonObject {
        val (access, refresh) = issueTokens(user.id)
        return buildJsonObject {
            put("user", profile(user))
            put("accessToken", access)
            put("refreshToken", refresh)
        }
    }

    private fun issueTokens(userId: String): Pair<String, String> {
        val refresh = "r_" + token()
        val access = "a_" + token()
        refreshTokens[refresh] = userId
        accessTokens[access] = AccessToken(userId, refresh, System.currentTimeMillis() + ACCESS_TOKEN_TTL_MS)
        return access to refresh
    }

    private fun revokeAll(userId: String) {
        refreshTokens.values.removeIf { it == userId }
        accessTokens.values.removeIf { it.userId == userId }
    }

    private fun profile(user: User): JsonObject = buildJsonObject {
        put("id", user.id)
        put("email", user.email)
        put("displayName", user.displayName)
        put("preferredLocale", user.preferredLocale)
        put("timezone", user.timezone)
        // No purchase can be verified here, so nobody is Pro.
        put("isPro", false)
        put("proExpiresAt", JsonNull)
        put("proMonthlyFreezesRemaining", 0)
        put("extraHabitCredits", 0)
    }

    // --- sync ---

    private fun push(user: User, body: JsonObject): JsonObject {
        val acked = buildJsonArray {
            for (element in body["mutations"]?.jsonArray.orEmpty()) {
                val mutation = element.jsonObject
                val mutationId = mutation.str("mutationId")
                // A mutation sent again (its ack was lost) is acked without being applied twice.
                if (mutationId !in user.appliedMutationIds) {
                    apply(user, mutation)
                    user.appliedMutationIds += mutationId
                }
                add(JsonPrimitive(mutationId))
            }
        }
        return buildJsonObject {
            put("ackedMutationIds", acked)
            put("currentServerVersion", user.version)
        }
    }

    private fun apply(user: User, mutation: JsonObject) {
        val type = mutation.str("entityType")
        val required = REQUIRED_FIELDS[type] ?: throw ApiError(400, "Unknown entityType $type")
        val entityId = mutation.str("entityId")
        val key = "$type/$entityId"
        val clientUpdatedAt = mutation.str("clientUpdatedAt")
        val payload = mutation["payload"]?.jsonObject ?: JsonObject(emptyMap())
        val merged = LinkedHashMap<String, JsonElement>(user.entities[key]?.body.orEmpty())
        merged.putAll(payload)
        when (val operation = mutation.str("operation")) {
            "INSERT", "UPSERT", "UPDATE" -> Unit
            "DELETE" -> merged["deletedAt"] = JsonPrimitive(clientUpdatedAt)
            else -> throw ApiError(400, "Unknown operation $operation")
        }
        val missing = required.filter { merged[it] == null || merged[it] is JsonNull }
        if (missing.isNotEmpty()) throw ApiError(400, "$type $entityId lacks ${missing.joinToString()}")
        merged["id"] = JsonPrimitive(entityId)
        merged["userId"] = JsonPrimitive(user.id)
        if (merged["clientUpdatedAt"] == null) merged["clientUpdatedAt"] = JsonPrimitive(clientUpdatedAt)
        Instant.parse(merged.getValue("clientUpdatedAt").jsonPrimitive.content) // rejects a malformed timestamp
        user.version += 1
        merged["serverVersion"] = JsonPrimitive(user.version)
        user.entities[key] = Stored(type, user.version, JsonObject(merged))
    }

    private fun pull(user: User, query: Map<String, String>): JsonObject {
        val since = query["sinceVersion"]?.toLongOrNull() ?: 0L
        val limit = (query["limit"]?.toIntOrNull() ?: 250).coerceIn(1, 1000)
        val pending = user.entities.values.filter { it.version > since }.sortedBy { it.version }
        val page = pending.take(limit)
        fun of(type: String) = buildJsonArray { page.filter { it.type == type }.forEach { add(it.body) } }
        return buildJsonObject {
            put("nextVersion", page.lastOrNull()?.version ?: maxOf(since, user.version))
            put("hasMore", pending.size > page.size)
            put("userProfile", profile(user))
            put("changes", buildJsonObject {
                put("habits", of("HABIT"))
                put("dailyLogs", of("DAILY_LOG"))
                put("timerSessions", of("TIMER_SESSION"))
                put("streakFreezes", of("STREAK_FREEZE"))
            })
        }
    }

    // --- monetization ---

    private fun verifySubscription(user: User, body: JsonObject): JsonObject {
        val basePlanId = body.str("basePlanId")
        body.str("purchaseToken")
        // There is no Play Developer API to ask here, so no purchase verifies and the answer is not Pro.
        writeLog("purchase of $basePlanId by ${user.email} not verified")
        return buildJsonObject {
            put("isPro", false)
            put("productId", body.optStr("productId") ?: "soltetia_pro")
            put("basePlanId", basePlanId)
            put("priceUsd", 0.0)
            put("discountPercent", 0)
            put("proExpiresAt", "")
            put("proMonthlyFreezesRemaining", 0)
        }
    }

    // --- helpers ---

    private fun ok() = buildJsonObject { put("ok", true) }

    private fun token(): String = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(32).also(random::nextBytes))

    private fun hash(password: String, salt: ByteArray): ByteArray =
        SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
            .generateSecret(PBEKeySpec(password.toCharArray(), salt, 10_000, 256))
            .encoded

    private fun JsonObject.optStr(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    private fun JsonObject.str(key: String): String = optStr(key) ?: throw ApiError(400, "$key is required")

    private fun parseQuery(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { '=' in it }.associate {
            val (k, v) = it.split('=', limit = 2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }

    companion object {
        const val ACCESS_TOKEN_TTL_MS = 15 * 60 * 1000L
        const val RESET_CODE_TTL_MS = 30 * 60 * 1000L
        const val MIN_PASSWORD_LENGTH = 8
        private val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        private val REQUIRED_FIELDS = mapOf(
            "HABIT" to listOf("desire", "title", "intensityType", "targetIntensity", "intensityUnit", "frequencyType", "frequencyValue", "startedOn"),
            "DAILY_LOG" to listOf("habitId", "logDate", "loggedIntensity", "manualIntensity", "timerIntensitySeconds", "targetSnapshot", "intensityLevel", "status"),
            "TIMER_SESSION" to listOf("habitId", "logDate", "startedAt", "endedAt", "durationSeconds"),
            "STREAK_FREEZE" to listOf("habitId", "frozenDate", "fundingSource"),
        )
    }
}
