/*
 * Runs account and sync flows end to end: the app's repository, screens and SyncWorker talk to the
 * host server started by AppDriver. A second SoltetiaApiClient with in-memory tokens plays another
 * install of the same account. Each test wipes local data first and registers a fresh random
 * email. It then checks local state against what the server returns to the other install or writes
 * to Host.server.log. A rejected call surfaces as ApiException, whose statusCode the tests
 * compare.
 */
package com.soltetia.app.feature

import androidx.compose.runtime.mutableStateOf
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.soltetia.app.R
import com.soltetia.app.core.datastore.TokenStore
import com.soltetia.app.core.i18n.SupportedLocale
import com.soltetia.app.core.network.ApiException
import com.soltetia.app.core.network.LoginEmailRequestDto
import com.soltetia.app.core.network.SoltetiaApiClient
import com.soltetia.app.core.network.SyncMutationDto
import com.soltetia.app.core.network.SyncPushRequestDto
import com.soltetia.app.core.sync.SyncWorker
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.feature.auth.registerSubmit
import com.soltetia.app.feature.settings.runAccountDeletion
import com.soltetia.app.host.Host
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Account and sync through the app's screens and repository against the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountSyncTest : AppDriver() {
    private val password = "correct-horse-1"

    @Before
    fun setUp() {
        // The app's Room instance outlives one test's Application: start each test as a fresh install.
        runBlocking { repo.resetLocalData() }
    }

    /**
     * Eight characters of a random UUID give each test its own address, so a registration never
     * hits one made before.
     */
    private fun newEmail() = "user-${UUID.randomUUID().toString().take(8)}@example.com"
    /**
     * Sorted, so comparisons do not depend on the order the flow lists habits.
     */
    private fun titles() = runBlocking { repo.observeActiveHabits().first().map { it.title }.sorted() }
    private fun newHabit(title: String) = runBlocking {
        repo.createHabit("Feel better", title, IntensityType.QUANTITY, 10, "pages", FrequencyType.DAILY, 1)
    }
    private fun register(email: String) = runBlocking { repo.registerByEmail(email, password, "Ana", SupportedLocale.EN) }

    /**
     * Runs a call that must fail and returns its ApiException. If the call returns normally, the
     * AssertionError is thrown; the catch takes only ApiException, so it fails the test.
     */
    private fun serverError(block: suspend () -> Unit): ApiException = runBlocking {
        try {
            block()
            throw AssertionError("the server accepted it")
        } catch (e: ApiException) {
            e
        }
    }

    /**
     * Keeps the other install's tokens in a field, apart from the app's keystore-backed store.
     */
    private class MemoryTokens : TokenStore {
        private var tokens: Pair<String, String>? = null
        override suspend fun getAccessToken() = tokens?.first
        override suspend fun getRefreshToken() = tokens?.second
        override suspend fun saveTokens(accessToken: String, refreshToken: String) { tokens = accessToken to refreshToken }
        override suspend fun clear() { tokens = null }
    }

    /** Another install of the app's API client, signed in as [email]. */
    private fun otherInstall(email: String) = runBlocking {
        // Built with fixed locale and device-id providers and logged in by email before being
        // returned, so its later calls carry that account's tokens.
        SoltetiaApiClient(Host.start(), MemoryTokens(), { "en" }, { "other-device" }).also {
            it.loginByEmail(LoginEmailRequestDto(email, password, "other-device", "Pixel"))
        }
    }

    /**
     * The habit titles the server returns to the other install for this account, sorted.
     */
    private fun serverTitles(email: String) = runBlocking { otherInstall(email).pullSync(0).changes.habits.map { it.title }.sorted() }

    @Test
    fun registerAndLogInFromTheScreens() {
        seedHome()
        // Work scheduled by earlier tests in this JVM would hide a missing schedule.
        val workManager = WorkManager.getInstance(app)
        // Cancelling and then pruning, each awaited, also drops finished records, so the lookup
        // below only sees work this login schedules.
        workManager.cancelAllWork().result.get()
        workManager.pruneWork().result.get()
        val email = newEmail()
        val signUp = str(R.string.auth_submit_register)
        launch()
        // Signed out, the home subtitle joins the offline label and the register title with a
        // middle dot; clicking it opens registration.
        val offline = "${str(R.string.home_subtitle_offline)} \u00b7 ${str(R.string.auth_register_title)}"
        waitForText(offline)

        click(offline)
        waitForText(signUp)
        // Submit stays disabled until the fields are filled. Fields are addressed top to bottom:
        // name, email, password.
        assertFalse(enabled(signUp))
        type(0, "Ana")
        type(1, email)
        type(2, password)
        click(signUp)
        waitUntil("home with the email") { has(email) && !has(signUp) }

        // The habit made while signed out is the account's, and the periodic sync is scheduled.
        assertEquals(state().loggedInUserId, activeHabits().single().userId)
        val periodic = workManager.getWorkInfosForUniqueWork("soltetia_periodic_sync").get()
        assertEquals(WorkInfo.State.ENQUEUED, periodic.single().state)
        // By the time home shows the email, the seeded Read habit has already reached the server.
        assertEquals(listOf("Read"), serverTitles(email))

        click(email)
        click(str(R.string.settings_logout))
        waitForText(str(R.string.auth_login_title))
        click(str(R.string.auth_login_title))
        waitUntil("the login screen") { has(str(R.string.auth_forgot_link)) && !has(str(R.string.settings_title)) }
        type(0, email)
        // A wrong password keeps the login screen up, shows the server's message and saves no user
        // id locally.
        type(1, "not-the-password")
        click(str(R.string.auth_submit_login))
        waitForText("Invalid email or password")
        assertNull(state().loggedInUserId)

        // Field 1 is the password; retyping it and submitting again signs in, and home lists Read
        // again.
        type(1, password)
        click(str(R.string.auth_submit_login))
        waitUntil("home with the email") { has(email) && !has(str(R.string.auth_forgot_link)) }
        assertTrue(has("Read"))
    }

    @Test
    fun duplicateRegisterShowsTheServersError() {
        val email = newEmail()
        // The first registration succeeds. After logout, the same email goes through the register
        // screen's submit function directly.
        register(email)
        runBlocking { repo.logout() }

        val error = mutableStateOf("")
        runBlocking {
            // The success callback fails the test if it is ever called; the server's message lands
            // in error.
            registerSubmit(
                app.container, SupportedLocale.EN, mutableStateOf(email), mutableStateOf(password), mutableStateOf("Bo"),
                { fail("a second account was made") }, mutableStateOf(true), error,
            )
        }
        assertEquals("An account with this email already exists", error.value)
    }

    @Test
    fun freshInstallLoginPullsHabitsAndLogsAndLaterChangesFromAnotherInstall() {
        val email = newEmail()
        register(email)
        val id = newHabit("Run")
        val today = repo.timeProvider.todayLocalDate()
        runBlocking { repo.logDailyIntensity(id, today, 7, UnlockSource.LIVE) }
        // The habit and its log reach the server before local data is wiped, so the login below
        // can only restore them from the server.
        assertTrue(runBlocking { repo.syncNow() })

        runBlocking { repo.logout(); repo.resetLocalData() }
        assertEquals(emptyList<String>(), titles())

        // Logging in on an empty database pulls the habit and its 7 back under the same habit id.
        runBlocking { repo.loginByEmail(email, password) }
        assertEquals(listOf("Run"), titles())
        val log = runBlocking { repo.observeLogsForHabit(id).first() }.single()
        assertEquals(7, log.loggedIntensity)

        // A habit made on another install arrives with the next sync.
        val other = otherInstall(email)
        val now = Instant.now().toString()
        runBlocking {
            // Pushes one HABIT UPSERT with fresh mutation and entity ids and a TIME habit payload,
            // as a different device would.
            other.pushSync(
                SyncPushRequestDto(
                    "other-device",
                    listOf(
                        SyncMutationDto(
                            UUID.randomUUID().toString(), "HABIT", UUID.randomUUID().toString(), "UPSERT", now,
                            buildJsonObject {
                                put("desire", "Calm"); put("title", "Swim"); put("intensityType", "TIME")
                                put("targetIntensity", 1200); put("intensityUnit", "min"); put("frequencyType", "DAILY")
                                put("frequencyValue", 1); put("startedOn", today.toString()); put("clientUpdatedAt", now)
                            },
                        ),
                    ),
                ),
            )
        }
        assertTrue(runBlocking { repo.syncNow() })
        assertEquals(listOf("Run", "Swim"), titles())
    }

    @Test
    fun forgotPasswordCodeFromTheServerSetsANewPassword() {
        val email = newEmail()
        register(email)
        runBlocking { repo.logout() }
        val api = app.container.apiClient

        runBlocking { api.forgotPassword(email) }
        // Host.server.log records the reset code; the code is the text after the last ": " on the
        // newest line for this email.
        val code = Host.server.log.last { "reset code for $email" in it }.substringAfterLast(": ")
        // A wrong code gets 400 and does not use up the real one, which still works on the next
        // line.
        assertEquals(400, serverError { api.resetPassword(email, "not-$code", "new-password-2") }.statusCode)
        runBlocking { api.resetPassword(email, code, "new-password-2") }
        // A code works once.
        assertEquals(400, serverError { api.resetPassword(email, code, "new-password-3") }.statusCode)

        // The old password now gives 401, and the new one signs in and stores the email locally.
        assertEquals(401, serverError { repo.loginByEmail(email, password) }.statusCode)
        runBlocking { repo.loginByEmail(email, "new-password-2") }
        assertEquals(email, state().loggedInEmail)
    }

    @Test
    fun expiredAccessTokenIsRefreshedOnceAndSyncGoesThrough() {
        register(newEmail())
        newHabit("Walk")
        // Counts refresh requests in the server log, whatever their result.
        fun refreshes() = Host.server.log.count { it.startsWith("POST /api/v1/auth/refresh") }
        val before = refreshes()

        // Once access tokens are invalid on the server, syncNow must still succeed. It may do so
        // only through exactly one more refresh, and that refresh must be logged with 200.
        Host.server.expireAccessTokens()

        assertTrue(runBlocking { repo.syncNow() })
        assertEquals(before + 1, refreshes())
        assertEquals("POST /api/v1/auth/refresh -> 200", Host.server.log.last { it.startsWith("POST /api/v1/auth/refresh") })
    }

    @Test
    fun syncWorkerRunsASync() {
        val email = newEmail()
        register(email)
        newHabit("Journal")
        // Creating the habit does not push it by itself: the server holds nothing until the worker
        // runs.
        assertEquals(emptyList<String>(), serverTitles(email))

        // Builds the worker on the test application and calls doWork directly, without WorkManager
        // scheduling it.
        val result = runBlocking { TestListenableWorkerBuilder<SyncWorker>(app).build().doWork() }

        assertEquals(ListenableWorker.Result.success(), result)
        assertEquals(listOf("Journal"), serverTitles(email))
    }

    @Test
    fun deleteAccountRemovesTheServerAccountAndLocalData() {
        val email = newEmail()
        register(email)
        newHabit("Meditate")
        var deleted = false
        var deleteError = ""

        // The first callback marks success and the last records an error message; the two between
        // are not used here.
        runBlocking { runAccountDeletion(app.container, app, { deleted = true }, {}, {}, { deleteError = it }) }

        // The error text is the assertion message, so a failed deletion reports why.
        assertTrue(deleteError, deleted)
        assertEquals(emptyList<String>(), titles())
        assertNull(state().loggedInUserId)
        // After deletion the server no longer knows the account, so the old password gives 401.
        assertEquals(401, serverError { repo.loginByEmail(email, password) }.statusCode)
    }

    @Test
    fun verifyingAPurchaseLeavesTheUserNotPro() {
        register(newEmail())

        // The server answers verification with 200, yet the cached Pro flag stays false.
        runBlocking { repo.activateProSubscription("pro-yearly-30off", "purchase-token-1") }

        assertFalse(state().isProCached)
        assertTrue(Host.server.log.any { it.startsWith("POST /api/v1/monetization/verify-subscription -> 200") })
    }
}
