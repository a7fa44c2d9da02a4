/*
 * Draws a home-screen widget that shows how many active habits are done today and details for up
 * to three of them, with tap targets that open the app. The system's update broadcast reaches
 * onUpdate, which keeps the receiver alive with goAsync and runs updateWidgets on an IO coroutine.
 * requestUpdate lets app code send that same broadcast for every placed instance. updateWidgets
 * reads habits and today's logs once and builds one RemoteViews per widget id from that shared
 * snapshot.
 */
package com.soltetia.app.feature.widget

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.RemoteViews
import com.soltetia.app.MainActivity
import com.soltetia.app.R
import com.soltetia.app.core.database.SoltetiaDatabase
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class HabitWidgetProvider : AppWidgetProvider() {
    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Returning before goAsync means no pending result is opened that would need finishing.
        if (appWidgetIds.isEmpty()) return
        
        // goAsync lets the broadcast outlive onUpdate; finish sits in finally so it runs even if
        // the database read throws.
        val pendingResult = goAsync()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                updateWidgets(context, appWidgetManager, appWidgetIds)
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        fun requestUpdate(context: Context) {
            val appWidgetManager = AppWidgetManager.getInstance(context) ?: return
            val component = ComponentName(context, HabitWidgetProvider::class.java)
            val ids = appWidgetManager.getAppWidgetIds(component)
            // With no placed widgets there is nothing to refresh, so no broadcast is sent.
            if (ids.isEmpty()) return
            
            // The standard update action aimed explicitly at this provider makes AppWidgetProvider
            // route the broadcast to onUpdate with these ids.
            val intent = Intent(context, HabitWidgetProvider::class.java).apply {
                action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
                putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
            }
            context.sendBroadcast(intent)
        }

        private suspend fun updateWidgets(
            context: Context,
            appWidgetManager: AppWidgetManager,
            appWidgetIds: IntArray,
        ) {
            val database = SoltetiaDatabase.getInstance(context.applicationContext)
            // LocalDate.toString gives the ISO yyyy-MM-dd text used as the key for today's logs.
            val today = LocalDate.now().toString()
            val habits = database.habitDao().getActiveHabitsOnce()
            // If two logs share a habitId, associateBy keeps the last one.
            val logs = database.dailyLogDao().getLogsForDate(today).associateBy { it.habitId }
            // A habit with no log counts as 0, so it counts as done only when its target is 0 or
            // less.
            val completedCount = habits.count { (logs[it.id]?.loggedIntensity ?: 0) >= it.targetIntensity }
            // Each entry holds the slot container id, the title id, and a pair of meta text and
            // progress bar ids.
            val slotIds = listOf(
                Triple(R.id.widget_slot_1, R.id.widget_title_1, R.id.widget_meta_1 to R.id.widget_progress_1),
                Triple(R.id.widget_slot_2, R.id.widget_title_2, R.id.widget_meta_2 to R.id.widget_progress_2),
                Triple(R.id.widget_slot_3, R.id.widget_title_3, R.id.widget_meta_3 to R.id.widget_progress_3),
            )

            appWidgetIds.forEach { appWidgetId ->
                val views = RemoteViews(context.packageName, R.layout.widget_soltetia)
                views.setTextViewText(R.id.widget_summary, "$completedCount / ${habits.size}")
                
                // Root tap -> home
                val openHome = Intent(context, MainActivity::class.java).apply {
                    flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                }
                // The widget id is the request code, so each instance gets a distinct
                // PendingIntent.
                val pi = PendingIntent.getActivity(context, appWidgetId, openHome, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                views.setOnClickPendingIntent(R.id.widget_root, pi)

                if (habits.isEmpty()) {
                    views.setViewVisibility(R.id.widget_empty, View.VISIBLE)
                    slotIds.forEach { (slot, _, _) -> views.setViewVisibility(slot, View.GONE) }
                } else {
                    views.setViewVisibility(R.id.widget_empty, View.GONE)
                    // Only the first three habits are shown, and slots past the end of the list
                    // are hidden.
                    slotIds.forEachIndexed { index, (slot, titleId, metaPair) ->
                        val (metaId, progId) = metaPair
                        val habit = habits.getOrNull(index)
                        if (habit == null) {
                            views.setViewVisibility(slot, View.GONE)
                        } else {
                            views.setViewVisibility(slot, View.VISIBLE)
                            val log = logs[habit.id]
                            val current = log?.loggedIntensity ?: 0
                            // Clamping to 1 prevents division by zero, so a target of 0 is treated
                            // as 1.
                            val target = habit.targetIntensity.coerceAtLeast(1)
                            val max = 100
                            // With current 30 and target 45 this gives 66; overshooting with 90 of
                            // 45 gives 200, which is clamped to 100.
                            val progress = ((current.toFloat() / target) * 100).toInt().coerceIn(0, 100)

                            val meta = when {
                                current >= target -> "✓ ${habit.currentStreak}d"
                                // TIME values are divided by 60 with integer division, so 150 of
                                // 1800 shows as "2/30m", and a target under 60 shows as 1.
                                habit.intensityType == "TIME" -> "${current / 60}/${(target / 60).coerceAtLeast(1)}m · ${habit.currentStreak}d"
                                else -> "$current/$target · ${habit.currentStreak}d"
                            }
                            views.setTextViewText(titleId, habit.title)
                            views.setTextViewText(metaId, meta)
                            views.setProgressBar(progId, max, progress, false)

                            val openHabit = Intent(context, MainActivity::class.java).apply {
                                flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
                                putExtra(MainActivity.EXTRA_OPEN_HABIT_ID, habit.id)
                            }
                            // Slot request codes are widget id times 10 plus index plus 1, so
                            // widget 7 uses 71 to 73, keeping each slot's habit extra separate.
                            val hPi = PendingIntent.getActivity(context, appWidgetId * 10 + index + 1, openHabit, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
                            views.setOnClickPendingIntent(slot, hPi)
                        }
                    }
                }
                // The whole RemoteViews replaces whatever this instance showed before.
                appWidgetManager.updateAppWidget(appWidgetId, views)
            }
        }
    }
}
