package com.soltetia.app.feature

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.soltetia.app.MainActivity
import com.soltetia.app.R
import com.soltetia.app.SoltetiaApp
import com.soltetia.app.host.Host
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PaywallTest {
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

    private val seed = object : ExternalResource() {
        override fun before() = runBlocking {
            repo.resetLocalData()
            repo.ensureAppState()
            repo.markOnboardingCompleted()
        }
    }
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(seed).around(compose)

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    private fun waitForText(value: String, substring: Boolean = false) = compose.waitUntil(TIMEOUT) {
        compose.onAllNodes(hasText(value, substring = substring)).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun paywallShowsThePlansAndAPurchaseAnswersPlayUnavailableLeavingTheUserNotPro() {
        compose.waitUntil(TIMEOUT) {
            compose.onAllNodes(hasText(text(R.string.home_title))).fetchSemanticsNodes().isNotEmpty()
        }
        compose.onNodeWithContentDescription(text(R.string.action_settings)).performClick()
        compose.onNodeWithText(text(R.string.go_pro_cta)).performScrollTo().performClick()

        waitForText(text(R.string.paywall_subtitle))
        listOf(
            text(R.string.paywall_benefit_1),
            text(R.string.paywall_benefit_5),
            text(R.string.plan_monthly, "$2.99"),
            text(R.string.plan_yearly, "$24.99"),
            text(R.string.plan_yearly_badge),
            text(R.string.plan_lifetime_title),
            text(R.string.paywall_legal_note),
        ).forEach { waitForText(it, substring = true) }

        val unavailable = text(R.string.paywall_play_unavailable)
        listOf(R.string.plan_monthly_cta, R.string.go_pro_cta, R.string.plan_lifetime_cta).forEach { cta ->
            compose.onNodeWithText(text(cta)).performScrollTo().performClick()
            waitForText(unavailable)
        }
        assertFalse(runBlocking { repo.observeAppState().first()!!.isProCached })

        compose.activity.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        waitForText(text(R.string.settings_section_account))
    }
}
