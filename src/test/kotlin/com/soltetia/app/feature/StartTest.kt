/*
 * Launches MainActivity with the open-habit extra set to a seeded habit's id and expects that
 * habit's detail screen. Pressing back must then show home underneath, proving the detail was
 * opened on top of home rather than replacing it.
 */
package com.soltetia.app.feature

import android.content.Intent
import com.soltetia.app.MainActivity
import com.soltetia.app.R
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1: after onboarding a start shows home; the widget's or reminder's extra opens that habit. */
@RunWith(RobolectricTestRunner::class)
class StartTest : AppDriver() {
    @Test
    fun startWithTheOpenHabitExtraShowsItsDetailOverHome() {
        val id = seedHome()
        launch(Intent(app, MainActivity::class.java).putExtra(MainActivity.EXTRA_OPEN_HABIT_ID, id))
        waitForText(str(R.string.detail_daily_achievement_title))
        // Back goes through the dispatcher so the app's own navigation handles it and returns to
        // home.
        controller!!.get().onBackPressedDispatcher.onBackPressed()
        waitForText("5 / 20 pages")
    }
}
