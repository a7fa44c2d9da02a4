package com.soltetia.app.feature.notifications

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import com.soltetia.app.R
import com.soltetia.app.SoltetiaApp
import com.soltetia.app.core.database.toDomain
import com.soltetia.app.domain.Habit
import java.time.Instant
import java.time.ZoneId
import java.time.ZonedDateTime

/**
 * One daily alarm per habit, keyed by the habit id: arming it again replaces the previous one, so
 * a changed time moves the alarm. The receiver arms the next day after each firing.
 */
object HabitReminderScheduler {
    const val CHANNEL_ID: String = "soltetia_habit_reminders"
    const val EXTRA_HABIT_ID: String = "extra_habit_id"
    const val EXTRA_HABIT_TITLE: String = "extra_habit_title"
    const val EXTRA_HOUR: String = "extra_reminder_hour"
    const val EXTRA_MINUTE: String = "extra_reminder_minute"
    const val EXTRA_TEST_ALARM: String = "extra_test_alarm"
    private const val TEST_ALARM_DELAY_MS: Long = 5_000L

    /** Runs before the app container exists, so it needs only the context. */
    fun ensureChannel(context: Context) {
        val manager = context.getSystemService(NotificationManager::class.java) ?: return
        val channel = NotificationChannel(
            CHANNEL_ID,
            context.getString(R.string.reminder_channel_name),
            NotificationManager.IMPORTANCE_DEFAULT,
        )
        manager.createNotificationChannel(channel)
    }

    fun canScheduleExactAlarms(context: Context): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.getSystemService(AlarmManager::class.java)?.canScheduleExactAlarms() ?: false
    }

    /** Arms the next daily alarm when the reminder is on and the habit is live; otherwise cancels it. */
    fun schedule(context: Context, habit: Habit) {
        val hour = habit.reminderHour
        val minute = habit.reminderMinute
        if (!habit.reminderEnabled || habit.isArchived || habit.deletedAtMs != null || hour == null || minute == null) {
            cancel(context, habit.id)
            return
        }
        scheduleDaily(context, habit.id, habit.title, hour, minute)
    }

    fun cancel(context: Context, habitId: String) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        val pending = PendingIntent.getBroadcast(
            context,
            habitId.hashCode(),
            reminderIntent(context, habitId, test = false),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE,
        ) ?: return
        alarmManager.cancel(pending)
        pending.cancel()
    }

    /** Fires the reminder once, 5 s from now, without touching the daily alarm. */
    fun scheduleTestAlarmIn5Seconds(context: Context, habit: Habit) {
        val intent = reminderIntent(context, habit.id, test = true)
            .putExtra(EXTRA_HABIT_TITLE, habit.title)
            .putExtra(EXTRA_TEST_ALARM, true)
        setAlarm(context, System.currentTimeMillis() + TEST_ALARM_DELAY_MS, pendingBroadcast(context, habit.id, intent))
    }

    /** Re-arms every enabled reminder, e.g. after a reboot cleared the alarms. */
    suspend fun rescheduleAll(context: Context) {
        val app = context.applicationContext as? SoltetiaApp ?: return
        app.container.database.habitDao().getHabitsWithReminders().forEach { schedule(context, it.toDomain()) }
    }

    internal fun scheduleDaily(context: Context, habitId: String, title: String, hour: Int, minute: Int) {
        val intent = reminderIntent(context, habitId, test = false)
            .putExtra(EXTRA_HABIT_TITLE, title)
            .putExtra(EXTRA_HOUR, hour)
            .putExtra(EXTRA_MINUTE, minute)
        setAlarm(context, nextTriggerAtMs(System.currentTimeMillis(), hour, minute), pendingBroadcast(context, habitId, intent))
    }

    /** The next hour:minute in the device's zone that is strictly after now. */
    internal fun nextTriggerAtMs(nowMs: Long, hour: Int, minute: Int): Long {
        val now = ZonedDateTime.ofInstant(Instant.ofEpochMilli(nowMs), ZoneId.systemDefault())
        var next = now.withHour(hour).withMinute(minute).withSecond(0).withNano(0)
        if (!next.isAfter(now)) next = next.plusDays(1)
        return next.toInstant().toEpochMilli()
    }

    private fun setAlarm(context: Context, triggerAtMs: Long, pending: PendingIntent) {
        val alarmManager = context.getSystemService(AlarmManager::class.java) ?: return
        // Without the exact-alarm permission the alarm may be delivered a little late.
        if (canScheduleExactAlarms(context)) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pending)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAtMs, pending)
        }
    }

    private fun pendingBroadcast(context: Context, habitId: String, intent: Intent): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            habitId.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

    // The data URI keeps the test alarm's PendingIntent apart from the daily one of the same habit.
    private fun reminderIntent(context: Context, habitId: String, test: Boolean): Intent =
        Intent(context, HabitReminderReceiver::class.java)
            .setData(Uri.parse(if (test) "soltetia://reminder-test/$habitId" else "soltetia://reminder/$habitId"))
            .putExtra(EXTRA_HABIT_ID, habitId)
}
