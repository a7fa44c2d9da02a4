/*
 * Opens the paywall from settings while Play Billing is unavailable. It checks that the benefits,
 * the three priced plans, the yearly badge and the legal note are all shown. Every purchase button
 * must only show the unavailable message, and the cached pro flag must stay false. Back must then
 * return to settings.
 */
package com.soltetia.app.feature

import com.soltetia.app.R
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 12: the paywall's plans; with no Play Billing a purchase says so and grants nothing. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest : SettingsDriver() {
    @Test
    fun paywallShowsThePlansAndAPurchaseAnswersPlayUnavailableLeavingTheUserNotPro() {
        // Marking onboarding as done directly makes the launch open home instead of the
        // introduction.
        runBlocking {
            repo.ensureAppState()
            repo.markOnboardingCompleted()
        }
        launch()
        openSettings()
        click(str(R.string.go_pro_cta))
        waitForText(str(R.string.paywall_subtitle))
        // Settings has a button of the same text as the yearly plan's: wait until it has left.
        waitUntil("settings left") { !has(str(R.string.settings_section_account)) }
        assertTrue(has(str(R.string.paywall_title)))
        // The plan labels are built from their format strings with the expected prices. hasPart
        // matches them even when they sit inside longer texts.
        listOf(
            str(R.string.paywall_benefit_1),
            str(R.string.paywall_benefit_5),
            app.getString(R.string.plan_monthly, "$2.99"),
            app.getString(R.string.plan_yearly, "$24.99"),
            str(R.string.plan_yearly_badge),
            str(R.string.plan_lifetime_title),
            str(R.string.paywall_legal_note),
        ).forEach { assertTrue(it, hasPart(it)) }

        val unavailable = str(R.string.paywall_play_unavailable)
        assertFalse(has(unavailable))
        // go_pro_cta also serves as the yearly plan's button. That is why settings had to be gone
        // before it is clicked here.
        listOf(R.string.plan_monthly_cta, R.string.go_pro_cta, R.string.plan_lifetime_cta).forEach { cta ->
            click(str(cta))
            waitForText(unavailable)
        }
        // None of the three attempts may set the cached pro flag.
        assertFalse(state().isProCached)

        back()
        waitForText(str(R.string.settings_section_account))
    }
}
