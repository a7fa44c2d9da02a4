package com.soltetia.app.feature.notifications

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.soltetia.app.MainActivity
import com.soltetia.app.R

/** Fires a reminder alarm: posts the notification, then arms the next day's alarm. */
class HabitReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val habitId = intent.getStringExtra(HabitReminderScheduler.EXTRA_HABIT_ID) ?: return
        val title = intent.getStringExtra(HabitReminderScheduler.EXTRA_HABIT_TITLE).orEmpty()
        HabitReminderScheduler.ensureChannel(context)

        val openHabit = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra(MainActivity.EXTRA_OPEN_HABIT_ID, habitId)
        }
        val contentIntent = PendingIntent.getActivity(
            context,
            habitId.hashCode(),
            openHabit,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val notification = NotificationCompat.Builder(context, HabitReminderScheduler.CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_soltetia)
            .setLargeIcon(NotificationBrandHelper.createClassicLogoBitmap())
            .setContentTitle(title)
            .setContentText(context.getString(R.string.reminder_notification_body, title))
            .setContentIntent(contentIntent)
            .setAutoCancel(true)
            .build()
        // Without POST_NOTIFICATIONS the system drops the notification; the next alarm is armed anyway.
        context.getSystemService(NotificationManager::class.java)?.notify(habitId.hashCode(), notification)

        // The test alarm is one-off; a daily alarm arms the same time tomorrow.
        if (intent.getBooleanExtra(HabitReminderScheduler.EXTRA_TEST_ALARM, false)) return
        val hour = intent.getIntExtra(HabitReminderScheduler.EXTRA_HOUR, -1)
        val minute = intent.getIntExtra(HabitReminderScheduler.EXTRA_MINUTE, -1)
        if (hour >= 0 && minute >= 0) HabitReminderScheduler.scheduleDaily(context, habitId, title, hour, minute)
    }
}
