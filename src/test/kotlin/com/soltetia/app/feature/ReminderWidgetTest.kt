/*
 * Exercises reminder scheduling, the reminder receiver, the boot receiver and the home-screen
 * widget against Robolectric's shadow alarm, notification and widget managers. An alarm is matched
 * by the habit id and test flag in the intent its PendingIntent would fire. Each check therefore
 * reads what the scheduler actually armed after a repository call. Habits are created straight
 * through the repository. Every test starts from a wiped database so habits and alarms from
 * earlier tests cannot leak in.
 */
package com.soltetia.app.feature

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.soltetia.app.MainActivity
import com.soltetia.app.R
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.feature.notifications.HabitReminderReceiver
import com.soltetia.app.feature.notifications.HabitReminderScheduler
import com.soltetia.app.feature.widget.HabitWidgetProvider
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager

/** Reminders (alarm, notification, boot) and the home-screen widget, from the app's start. */
@RunWith(RobolectricTestRunner::class)
class ReminderWidgetTest : AppDriver() {
    /**
     * These getters fetch the shadow again from the Application each time they are used, instead
     * of keeping one instance.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    @Before
    fun freshInstall() = runBlocking {
        // The app's Room instance outlives one test's Application, so each test starts from a wipe.
        repo.resetLocalData()
    }

    /**
     * Creates a daily quantity habit counted in reps, with a default target of 10, and returns its
     * id.
     */
    private fun newHabit(title: String, target: Int = 10): String = runBlocking {
        repo.createHabit("Be fit", title, IntensityType.QUANTITY, target, "reps", FrequencyType.DAILY, 1)
    }

    /**
     * Returns the one alarm whose saved intent carries this habit id and the given test flag.
     * singleOrNull returns null when no alarm matches and also when several do, so a duplicated
     * alarm also fails the checks.
     */
    private fun alarmFor(habitId: String, test: Boolean = false): ShadowAlarmManager.ScheduledAlarm? =
        alarms.scheduledAlarms.singleOrNull {
            val fires = shadowOf(it.operation).savedIntent
            fires.getStringExtra(HabitReminderScheduler.EXTRA_HABIT_ID) == habitId &&
                fires.getBooleanExtra(HabitReminderScheduler.EXTRA_TEST_ALARM, false) == test
        }

    private fun assertAlarmAtNext(habitId: String, hour: Int, minute: Int) {
        val alarm = alarmFor(habitId) ?: throw AssertionError("no alarm for $habitId")
        val now = System.currentTimeMillis()
        // The trigger time is converted in the system zone, where its hour and minute must equal
        // the reminder's.
        val at = Instant.ofEpochMilli(alarm.triggerAtMs).atZone(ZoneId.systemDefault())
        assertEquals(hour to minute, at.hour to at.minute)
        // The alarm must fire after now and at most 24 hours away. For example, at 10:00 a 07:30
        // reminder must fall on tomorrow's 07:30, 21.5 hours ahead.
        assertTrue("next occurrence, within a day", alarm.triggerAtMs > now && alarm.triggerAtMs - now <= 24 * 3600_000L)
    }

    @Test
    fun reminderAlarmFollowsTimeSwitchAndArchive() = runBlocking {
        val id = newHabit("Read")
        // A new habit has no reminder, so no alarm is armed for it.
        assertNull(alarmFor(id))

        repo.updateHabitReminder(id, true, 7, 30)
        assertAlarmAtNext(id, 7, 30)

        // Changing the time must replace the alarm. If a second alarm were added, alarmFor would
        // return null and the assert would fail.
        repo.updateHabitReminder(id, true, 21, 5)
        assertAlarmAtNext(id, 21, 5)

        repo.updateHabitReminder(id, false, null, null)
        assertNull(alarmFor(id))

        repo.updateHabitReminder(id, true, 7, 30)
        // Archiving the habit cancels its enabled reminder.
        repo.setHabitArchived(id, true)
        assertNull(alarmFor(id))
    }

    @Test
    fun firedAlarmPostsNotificationThatOpensTheHabitAndArmsTomorrow() = runBlocking {
        val id = newHabit("Read")
        repo.updateHabitReminder(id, true, 7, 30)
        // The receiver is driven with the exact intent the alarm would deliver.
        val fired = shadowOf(alarmFor(id)!!.operation).savedIntent

        HabitReminderReceiver().onReceive(app, fired)

        val posted = notifications.allNotifications.single()
        assertEquals(HabitReminderScheduler.CHANNEL_ID, posted.channelId)
        assertEquals("Time for Read", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The notification's tap intent must open MainActivity carrying this habit's id.
        val open = shadowOf(posted.contentIntent).savedIntent
        assertEquals(ComponentName(app, MainActivity::class.java), open.component)
        assertEquals(id, open.getStringExtra(MainActivity.EXTRA_OPEN_HABIT_ID))
        // Still armed for the next 07:30.
        assertAlarmAtNext(id, 7, 30)
    }

    @Test
    fun testAlarmFiresOnceInFiveSeconds() = runBlocking {
        val id = newHabit("Stretch")
        val habit = repo.observeHabit(id).first()!!
        val before = System.currentTimeMillis()

        HabitReminderScheduler.scheduleTestAlarmIn5Seconds(app, habit)

        val alarm = alarmFor(id, test = true)!!
        // The test allows one second of slack on either side of the five seconds.
        assertTrue(alarm.triggerAtMs - before in 4_000..6_000)
        HabitReminderReceiver().onReceive(app, shadowOf(alarm.operation).savedIntent)
        assertEquals("Time for Stretch", notifications.allNotifications.single().extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // A one-off: it arms no daily alarm, the habit's reminder being off.
        assertNull(alarmFor(id))
    }

    @Test
    fun bootBroadcastArmsEnabledRemindersAgain() {
        val withReminder = newHabit("Read")
        val without = newHabit("Run")
        runBlocking { repo.updateHabitReminder(withReminder, true, 6, 45) }
        // A reboot drops every alarm.
        val alarmManager = app.getSystemService(AlarmManager::class.java)!!
        // Each alarm is cancelled through the real manager by its PendingIntent, which empties the
        // shadow's list. toList copies the list first, so the loop does not read a list it is
        // changing.
        alarms.scheduledAlarms.toList().forEach { alarmManager.cancel(it.operation!!) }
        assertNull(alarmFor(withReminder))

        // The reschedule may finish after the broadcast returns, which is why the check below
        // polls.
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))

        waitUntil("the boot receiver to reschedule") { alarmFor(withReminder) != null }
        assertAlarmAtNext(withReminder, 6, 45)
        // A habit without a reminder stays unarmed after boot.
        assertNull(alarmFor(without))
    }

    @Test
    fun widgetShowsTodaysProgressFollowsLogsAndOpensAppAndHabit() {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val widgetId = 7
        // Binding this id to the provider makes its updates render into a view the test can
        // inspect.
        widgets.bindAppWidgetId(widgetId, ComponentName(app, HabitWidgetProvider::class.java))
        // The widget has no view until its first update, so view() can return null.
        fun view(): View? = widgets.getViewFor(widgetId)
        fun find(id: Int): View = view()!!.findViewById<View>(id)!!
        fun text(id: Int) = (find(id) as TextView).text.toString()
        // Each refresh asks the provider to update, then polls until a view exists and the
        // condition holds.
        fun refresh(what: String, condition: () -> Boolean) {
            HabitWidgetProvider.requestUpdate(app)
            waitUntil(what) { view() != null && condition() }
        }

        refresh("the empty widget") { find(R.id.widget_empty).visibility == View.VISIBLE }
        // With no habits, the summary reads done over total as 0 / 0 and the first slot is hidden.
        assertEquals("0 / 0", text(R.id.widget_summary))
        assertEquals(View.GONE, find(R.id.widget_slot_1).visibility)

        val ids = listOf("A", "B", "C", "D").map { newHabit(it, target = 5) }
        refresh("four habits") { text(R.id.widget_summary) == "0 / 4" }
        assertEquals(View.GONE, find(R.id.widget_empty).visibility)
        // Four habits fill only three slots, and which three is not fixed. The check therefore
        // only asks for three distinct titles taken from the set.
        val shown = listOf(R.id.widget_title_1, R.id.widget_title_2, R.id.widget_title_3).map { text(it) }
        assertEquals(3, shown.toSet().size)
        assertTrue(shown.all { it in listOf("A", "B", "C", "D") })

        // The habit shown in slot 1 is found by its title, which gives the id to log against.
        val firstId = ids[listOf("A", "B", "C", "D").indexOf(shown[0])]
        // Logging 5 meets the target of 5, so the summary counts this habit as done.
        runBlocking { repo.logDailyIntensity(firstId, repo.timeProvider.todayLocalDate(), 5, UnlockSource.LIVE) }
        refresh("the log to show") { text(R.id.widget_summary) == "1 / 4" }
        assertTrue(text(R.id.widget_meta_1).startsWith("✓"))

        // Root tap opens the app; a slot tap opens that habit.
        find(R.id.widget_root).performClick()
        // nextStartedActivity takes the launch that the root click caused.
        val home = shadowOf(app).nextStartedActivity
        assertEquals(ComponentName(app, MainActivity::class.java), home.component)
        // A root tap must carry no habit extra, so the app opens on home.
        assertNull(home.getStringExtra(MainActivity.EXTRA_OPEN_HABIT_ID))
        find(R.id.widget_slot_1).performClick()
        assertEquals(firstId, shadowOf(app).nextStartedActivity.getStringExtra(MainActivity.EXTRA_OPEN_HABIT_ID))
    }
}
