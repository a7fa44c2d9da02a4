/*
 * Drives the settings screen through the shared SettingsDriver: appearance (theme and language),
 * data (exports, archived history, replaying the introduction and the local reset), and, in
 * PaywallTest, the paywall. SettingsDriver adds back navigation, a substring search over node
 * texts, and a way to reach settings from home's gear icon. Scenarios call openSettings after
 * launch and then click through by string-resource text. Some steps do by hand what a device would
 * do, such as returning the document picker's result or recreating the activity in a new locale.
 */
package com.soltetia.app.feature

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AppCompatDelegate
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import com.soltetia.app.R
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.UnlockSource
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Settings reached from home's gear icon; shared by the settings and paywall scenarios. */
abstract class SettingsDriver : AppDriver() {
    /**
     * True when any text of any node contains the given text. This finds labels embedded in longer
     * strings.
     */
    protected fun hasPart(text: String) = nodes().any { node -> node.texts().any { text in it } }

    protected fun back() {
        // Back goes through the activity's dispatcher so the app's own back handlers run. The test
        // then idles so the navigation has happened before the next check.
        controller!!.get().onBackPressedDispatcher.onBackPressed()
        idle()
    }

    protected fun openSettings() {
        val gear = str(R.string.action_settings)
        // The gear is found by containment in its content description, since it is matched by
        // description rather than by text.
        waitUntil("gear icon") { nodes().any { gear in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() } }
        var node: SemanticsNode? = nodes().first { gear in it.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() }
        // The icon node may not be clickable itself, so the walk climbs to the nearest parent with
        // an OnClick action. It assumes such an ancestor exists.
        while (SemanticsActions.OnClick !in node!!.config) node = node.parent
        click(node)
        waitForText(str(R.string.settings_section_account))
    }
}

/** Job 9: the theme recolours at once and survives a restart; Spanish texts and back to English. */
@RunWith(RobolectricTestRunner::class)
class SettingsAppearanceTest : SettingsDriver() {
    @Test
    fun themeRecoloursAndSurvivesARestartAndSpanishShowsSpanishTexts() {
        seedHome()
        launch()
        openSettings()
        // The expected noir colour is compared with the window's navigation-bar colour, which the
        // theme sets.
        val noirBackground = 0xFF09090B.toInt()
        fun barColor() = controller!!.get().window.navigationBarColor
        // The bar must differ before the switch, so the later wait proves the colour actually
        // changed.
        assertNotEquals(noirBackground, barColor())
        click(str(R.string.theme_modern_noir))
        waitUntil("noir colours") { barColor() == noirBackground }
        assertEquals(AppThemeStyle.MODERN_NOIR, state().themeStyle)

        // Recreating the activity acts as a restart, so the theme must come back from the stored
        // state.
        controller!!.recreate()
        waitForText(str(R.string.settings_section_account))
        waitUntil("noir after restart") { barColor() == noirBackground }

        click(str(R.string.lang_spanish))
        applyRequestedLocale("es")
        listOf("Ajustes", "Cuenta", "Noir moderno").forEach(::waitForText)
        click("English")
        applyRequestedLocale("en")
        waitForText("Settings")
        waitForText(str(R.string.theme_modern_noir))
    }

    // A device recreates the activity in the per-app language the app asks AppCompat for;
    // Robolectric does not, so the test does it once the request is made (on the main thread).
    private fun applyRequestedLocale(code: String) {
        // Polls until AppCompat reports exactly this language tag as the app's locales.
        waitUntil("locale $code") { AppCompatDelegate.getApplicationLocales().toLanguageTags() == code }
        // The leading + adds the language to Robolectric's current qualifiers, so the recreated
        // activity loads that locale's resources.
        RuntimeEnvironment.setQualifiers("+$code")
        controller!!.recreate()
    }
}

/** Jobs 10 and 11: exports, archived history, replaying the introduction and the local reset. */
@RunWith(RobolectricTestRunner::class)
class SettingsDataTest : SettingsDriver() {
    @Test
    fun exportsArchivedHistoryReplayAndResetFromSettings() {
        // Today's date in ISO form, as both exports are expected to contain it.
        val today = app.container.timeProvider.todayLocalDate().toString()
        val ids = runBlocking {
            repo.ensureAppState()
            repo.markOnboardingCompleted()
            // Creates two habits with a target of 10 and logs amounts of 3 and 7 for today. The
            // ids keep the order in which the habits were created.
            listOf("Run" to 3, "Read" to 7).map { (title, amount) ->
                repo.createHabit("Be well", title, IntensityType.QUANTITY, 10, "units", FrequencyType.DAILY, 1)
                    .also { repo.logDailyIntensity(it, app.container.timeProvider.todayLocalDate(), amount, UnlockSource.LIVE) }
            }
        }
        launch()
        openSettings()

        // The picked documents: Robolectric's content resolver hands out these streams.
        val csv = ByteArrayOutputStream()
        val json = ByteArrayOutputStream()
        val csvUri = Uri.parse("content://documents.test/export.csv")
        val jsonUri = Uri.parse("content://documents.test/export.json")
        shadowOf(app.contentResolver).registerOutputStream(csvUri, csv)
        shadowOf(app.contentResolver).registerOutputStream(jsonUri, json)

        export(R.string.settings_export_csv, csvUri)
        waitForText(str(R.string.settings_export_success))
        val csvText = csv.toString(Charsets.UTF_8)
        // Every habit id must appear in the CSV, along with both titles and today's date.
        ids.forEach { assertTrue(it in csvText) }
        assertTrue("Run" in csvText && "Read" in csvText && today in csvText)

        export(R.string.settings_export_json, jsonUri)
        // The test polls the stream's size because the write happens after the picker result is
        // delivered.
        waitUntil("json written") { json.size() > 0 }
        val jsonText = json.toString(Charsets.UTF_8)
        ids.forEach { assertTrue(it in jsonText) }
        // The title check expects a space after the colon, as the JSON is written.
        assertTrue("\"title\": \"Read\"" in jsonText && today in jsonText)

        // No provider answers for this destination, so no stream opens.
        export(R.string.settings_export_csv, Uri.parse("content://missing.provider/export.csv"))
        // Only the part of the message before the first % is matched, since the format fills in
        // details after it.
        waitUntil("export error") { hasPart(str(R.string.settings_export_error).substringBefore("%")) }

        // An archived habit is listed; unarchiving it brings it back to home.
        runBlocking { repo.setHabitArchived(ids[0], true) }
        click(str(R.string.archived_history_title))
        waitForText("Run")
        click(str(R.string.action_unarchive))
        // Unarchiving the only archived habit leaves the list empty, so the empty state appears.
        waitForText(str(R.string.archived_history_empty_title))
        back()
        waitForText(str(R.string.settings_section_account))
        back()
        waitForText("Run")
        // Both habits are active again after the unarchive.
        assertEquals(2, activeHabits().size)

        openSettings()
        click("Vedi introduzione iniziale")
        waitForText(str(R.string.onboarding_step1_title))
        back()
        waitForText(str(R.string.settings_section_account))

        click(str(R.string.settings_reset_local_data))
        // The reset returns to the first onboarding step, with the habits and the onboarding flag
        // cleared.
        waitForText(str(R.string.onboarding_step1_title))
        assertEquals(0, activeHabits().size)
        assertFalse(state().onboardingCompleted)
    }

    // Answers the create-document request the button sent with the given destination.
    private fun export(label: Int, destination: Uri) {
        click(str(label))
        val shadow = shadowOf(controller!!.get())
        // The click must have started an activity for result, and that is the request taken here.
        val request = shadow.nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        // A RESULT_OK answer with the destination URI as its data is what a picked document
        // returns. The app then writes the export to that URI.
        shadow.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(destination))
        idle()
    }
}
