package com.soltetia.app.feature

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.core.os.LocaleListCompat
import androidx.test.core.app.ApplicationProvider
import com.soltetia.app.MainActivity
import com.soltetia.app.R
import com.soltetia.app.SoltetiaApp
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.host.Host
import java.io.ByteArrayOutputStream
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    companion object {
        @JvmStatic
        @BeforeClass
        fun startHost() {
            Host.start()
        }

        private const val TIMEOUT = 10_000L
    }

    private val app get() = ApplicationProvider.getApplicationContext<SoltetiaApp>()
    private val repo get() = app.container.repository
    private val habitIds = mutableListOf<String>()

    // Before the activity starts: onboarding done, English, two habits logged today.
    private val seed = object : ExternalResource() {
        override fun before() = runBlocking {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags("en"))
            repo.resetLocalData()
            repo.ensureAppState()
            repo.markOnboardingCompleted()
            listOf("Run" to 3, "Read" to 7).forEach { (title, amount) ->
                val id = repo.createHabit("Be well", title, IntensityType.QUANTITY, 10, "units", FrequencyType.DAILY, 1)
                repo.logDailyIntensity(id, LocalDate.now(), amount, UnlockSource.LIVE)
                habitIds += id
            }
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seed).around(compose)

    private fun text(id: Int) = app.getString(id)

    private fun waitForText(value: String, substring: Boolean = false) = compose.waitUntil(TIMEOUT) {
        compose.onAllNodes(hasText(value, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun click(value: String) = compose.onNodeWithText(value).performScrollTo().performClick()

    private fun openSettings() {
        val settings = text(R.string.action_settings)
        compose.waitUntil(TIMEOUT) {
            compose.onAllNodes(hasContentDescription(settings)).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(settings).performClick()
        waitForText(text(R.string.settings_section_account))
    }

    private fun navigationBarColor() = compose.activity.window.navigationBarColor

    @Test
    fun themeChangeRecoloursTheAppAndSurvivesARestart() {
        openSettings()
        val noirBackground = 0xFF09090B.toInt()
        assertTrue(navigationBarColor() != noirBackground)
        click(text(R.string.theme_modern_noir))
        compose.waitUntil(TIMEOUT) { navigationBarColor() == noirBackground }
        assertEquals(AppThemeStyle.MODERN_NOIR, runBlocking { repo.observeAppState().first()!!.themeStyle })

        compose.activityRule.scenario.recreate()
        waitForText(text(R.string.settings_section_account))
        compose.waitUntil(TIMEOUT) { navigationBarColor() == noirBackground }
    }

    @Test
    fun spanishShowsSpanishTextsAndEnglishComesBack() {
        openSettings()
        click(text(R.string.lang_spanish))
        applyRequestedLocale("es")
        waitForText("Ajustes")
        waitForText("Cuenta")
        waitForText("Noir moderno")
        click("English")
        applyRequestedLocale("en")
        waitForText("Settings")
        waitForText(text(R.string.theme_modern_noir))
    }

    // A device applies the per-app language the app asks AppCompat for by recreating the activity
    // in that locale; Robolectric does not, so the test does it once the request is made.
    private fun applyRequestedLocale(code: String) {
        compose.waitUntil(TIMEOUT) {
            // The repository applies the language on the main thread.
            shadowOf(Looper.getMainLooper()).idle()
            AppCompatDelegate.getApplicationLocales().toLanguageTags() == code
        }
        RuntimeEnvironment.setQualifiers("+$code")
        compose.activityRule.scenario.recreate()
    }

    @Test
    fun exportWritesEveryHabitWithItsLogsAndAFailureShowsTheError() {
        openSettings()
        // The picked documents: Robolectric's content resolver hands out these streams.
        val csv = ByteArrayOutputStream()
        val json = ByteArrayOutputStream()
        val csvUri = Uri.parse("content://documents.test/export.csv")
        val jsonUri = Uri.parse("content://documents.test/export.json")
        shadowOf(app.contentResolver).registerOutputStream(csvUri, csv)
        shadowOf(app.contentResolver).registerOutputStream(jsonUri, json)

        export(R.string.settings_export_csv, csvUri)
        waitForText(text(R.string.settings_export_success))
        val csvText = csv.toString(Charsets.UTF_8)
        habitIds.forEach { assertTrue(csvText.contains(it)) }
        assertTrue(csvText.contains("Run") && csvText.contains("Read") && csvText.contains(LocalDate.now().toString()))

        export(R.string.settings_export_json, jsonUri)
        compose.waitUntil(TIMEOUT) { json.size() > 0 }
        val jsonText = json.toString(Charsets.UTF_8)
        habitIds.forEach { assertTrue(jsonText.contains(it)) }
        assertTrue(jsonText.contains("\"title\": \"Read\"") && jsonText.contains(LocalDate.now().toString()))

        // No provider answers for this destination, so no stream opens.
        export(R.string.settings_export_csv, Uri.parse("content://missing.provider/export.csv"))
        waitForText(text(R.string.settings_export_error).substringBefore("%"), substring = true)
    }

    // Answers the create-document request the button sent with the given destination.
    private fun export(label: Int, destination: Uri) {
        click(text(label))
        compose.waitForIdle()
        val shadow = shadowOf(compose.activity)
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(destination))
    }

    @Test
    fun archivedHabitIsListedAndUnarchivingReturnsItToHome() {
        runBlocking { repo.setHabitArchived(habitIds[0], true) }
        openSettings()
        click(text(R.string.archived_history_title))
        waitForText("Run")
        click(text(R.string.action_unarchive))
        waitForText(text(R.string.archived_history_empty_title))

        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText("Run")
        assertEquals(2, runBlocking { repo.getActiveHabitCount() })
    }

    @Test
    fun replayOnboardingOpensIt() {
        openSettings()
        click("Vedi introduzione iniziale")
        waitForText(text(R.string.onboarding_step1_title))
    }

    @Test
    fun resetLocalDataLeavesAnEmptyAppAtOnboarding() {
        openSettings()
        click("Reset local data")
        waitForText(text(R.string.onboarding_step1_title))
        assertEquals(0, runBlocking { repo.getActiveHabitCount() })
        assertFalse(runBlocking { repo.observeAppState().first()?.onboardingCompleted ?: false })
    }
}
