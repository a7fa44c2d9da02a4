/*
 * Runs a habit timer as a foreground service whose ongoing notification shows elapsed time and
 * offers pause, resume and finish buttons. Intents reach onStartCommand with one of three actions,
 * each handled in a coroutine that first updates the timer in the repository and then reposts the
 * notification. A null or unknown action rebuilds the timer state from the database. While the
 * timer runs, a ticker re-reads the stored timer every second and reposts the notification under
 * one fixed id. The fields activeHabitId and activeHabitTitle are shared by the handlers, the
 * ticker and buildNotification, and the notification's buttons send intents back to this same
 * service.
 */
package com.soltetia.app.feature.timer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder

import androidx.core.app.NotificationCompat

import com.soltetia.app.MainActivity
import com.soltetia.app.SoltetiaApp
import com.soltetia.app.R
import com.soltetia.app.domain.ActiveTimerSnapshot
import com.soltetia.app.domain.ActiveTimerStatus
import com.soltetia.app.domain.TimerEngine
import com.soltetia.app.feature.notifications.NotificationBrandHelper

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class HabitTimerForegroundService : Service() {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the others, and the
     * main dispatcher keeps every read and write of the fields below on one thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var tickerJob: Job? = null
    /**
     * Holds the habit being timed; the pause and finish handlers prefer it over the intent extra,
     * and the ticker stops once it is null.
     */
    private var activeHabitId: String? = null
    private var activeHabitTitle: String = ""

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        ensureChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val app = applicationContext as SoltetiaApp
        val repository = app.container.repository
        val timeProvider = app.container.timeProvider

        when (intent?.action) {
            ACTION_START_OR_RESUME -> {
                // Without a habit id nothing is started, and START_NOT_STICKY stops the system
                // from recreating the service for this command.
                val habitId = intent.getStringExtra(EXTRA_HABIT_ID) ?: return START_NOT_STICKY
                activeHabitId = habitId
                activeHabitTitle = intent.getStringExtra(EXTRA_HABIT_TITLE) ?: getString(R.string.app_name)
                scope.launch {
                    repository.startOrResumeTimer(habitId)
                    // The first notification shows 0 seconds; startTicker then posts the real
                    // elapsed value on its first pass.
                    startForeground(NOTIFICATION_ID, buildNotification(0, false))
                    startTicker()
                }
                // START_STICKY lets the system recreate the service with a null intent, which
                // falls through to the restore branch below.
                return START_STICKY
            }

            ACTION_PAUSE -> {
                val habitId = activeHabitId ?: intent.getStringExtra(EXTRA_HABIT_ID) ?: return START_NOT_STICKY
                scope.launch {
                    repository.pauseTimer(habitId)
                    tickerJob?.cancel()
                    val snapshot = app.container.database.timerDao().getActiveTimer(habitId)
                    // A paused timer shows only the seconds stored before the pause, and a missing
                    // row shows 0.
                    val elapsed = snapshot?.accumulatedSecondsBeforePause ?: 0
                    val notificationManager = getSystemService(NotificationManager::class.java)
                    notificationManager?.notify(NOTIFICATION_ID, buildNotification(elapsed, true))
                }
                return START_STICKY
            }

            ACTION_FINISH_SAVE -> {
                val habitId = activeHabitId ?: intent.getStringExtra(EXTRA_HABIT_ID) ?: return START_NOT_STICKY
                scope.launch {
                    // The ticker is cancelled before the save, so it cannot repost the
                    // notification after stopForeground removes it.
                    tickerJob?.cancel()
                    repository.finishAndSaveTimer(habitId)
                    // STOP_FOREGROUND_REMOVE takes the notification down as the service leaves the
                    // foreground.
                    stopForeground(STOP_FOREGROUND_REMOVE)
                    stopSelf()
                }
                return START_STICKY
            }

            else -> {
                // Restore the notification from the persisted timer state (e.g. after a system restart)
                scope.launch {
                    // If no active timer is stored, there is nothing to show and the service
                    // stops.
                    val snapshot = app.container.database.timerDao().getAnyActiveTimer()
                    if (snapshot == null) {
                        stopSelf()
                        return@launch
                    }

                    activeHabitId = snapshot.habitId
                    val habit = app.container.database.habitDao().getById(snapshot.habitId)
                    activeHabitTitle = habit?.title ?: getString(R.string.app_name)
                    // Elapsed time is worked out from the stored start points and the current
                    // clocks, not from time kept in memory, so it survives the process being
                    // recreated.
                    val elapsed = TimerEngine.computeCurrentElapsedSeconds(
                        ActiveTimerSnapshot(
                            habitId = snapshot.habitId,
                            status = ActiveTimerStatus.valueOf(snapshot.state),
                            startedWallClockMs = snapshot.startedWallClockMs,
                            startedElapsedRealtimeMs = snapshot.startedElapsedRealtimeMs,
                            accumulatedSecondsBeforePause = snapshot.accumulatedSecondsBeforePause,
                            updatedAtMs = snapshot.updatedAtMs,
                        ),
                        timeProvider.elapsedRealtimeMs(),
                        timeProvider.nowEpochMs(),
                    )
                    startForeground(NOTIFICATION_ID, buildNotification(elapsed, snapshot.state == "PAUSED"))
                    // A paused timer gets a static notification; only a running one gets a ticker.
                    if (snapshot.state == "RUNNING") startTicker()
                }
                return START_STICKY
            }
        }
    }

    private fun startTicker() {
        // Cancelling any earlier ticker keeps a single loop posting updates, even when resume is
        // requested twice.
        tickerJob?.cancel()
        val app = applicationContext as SoltetiaApp
        val timeProvider = app.container.timeProvider
        val notificationManager = getSystemService(NotificationManager::class.java)
        tickerJob = scope.launch {
            while (isActive) {
                val habitId = activeHabitId ?: break
                // The loop ends when the DAO returns no row for the habit, so a timer that is no
                // longer stored stops the updates.
                val snapshot = app.container.database.timerDao().getActiveTimer(habitId) ?: break
                // Each pass recomputes from the stored timestamps, so a late delay does not add
                // drift; a row read one second late still shows the true total.
                val elapsed = TimerEngine.computeCurrentElapsedSeconds(
                    ActiveTimerSnapshot(
                        habitId = snapshot.habitId,
                        status = ActiveTimerStatus.valueOf(snapshot.state),
                        startedWallClockMs = snapshot.startedWallClockMs,
                        startedElapsedRealtimeMs = snapshot.startedElapsedRealtimeMs,
                        accumulatedSecondsBeforePause = snapshot.accumulatedSecondsBeforePause,
                        updatedAtMs = snapshot.updatedAtMs,
                    ),
                    timeProvider.elapsedRealtimeMs(),
                    timeProvider.nowEpochMs(),
                )
                notificationManager?.notify(NOTIFICATION_ID, buildNotification(elapsed, snapshot.state == "PAUSED"))
                // delay is also the cancellation point where tickerJob?.cancel() stops the loop.
                delay(1000L)
            }
        }
    }

    private fun buildNotification(elapsedSeconds: Int, isPaused: Boolean): Notification {
        // Request codes 0, 1 and 2 keep the three PendingIntents apart, and FLAG_UPDATE_CURRENT
        // refreshes their extras each time the notification is rebuilt.
        val openIntent = PendingIntent.getActivity(
            this,
            0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val habitId = activeHabitId ?: ""
        val toggleIntent = PendingIntent.getService(
            this,
            1,
            Intent(this, HabitTimerForegroundService::class.java).apply {
                // The one toggle button sends resume when paused and pause when running, which
                // matches the label chosen below.
                action = if (isPaused) ACTION_START_OR_RESUME else ACTION_PAUSE
                putExtra(EXTRA_HABIT_ID, habitId)
                putExtra(EXTRA_HABIT_TITLE, activeHabitTitle)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val finishIntent = PendingIntent.getService(
            this,
            2,
            Intent(this, HabitTimerForegroundService::class.java).apply {
                action = ACTION_FINISH_SAVE
                putExtra(EXTRA_HABIT_ID, habitId)
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )

        val title = if (isPaused) {
            getString(R.string.timer_paused_title, activeHabitTitle)
        } else {
            getString(R.string.timer_running_title, activeHabitTitle)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification_soltetia)
            .setColor(0xFF047857.toInt())
            .setLargeIcon(NotificationBrandHelper.createClassicLogoBitmap())
            .setContentTitle(title)
            .setContentText(TimerEngine.formatDurationHms(elapsedSeconds))
            .setOngoing(!isPaused)
            .setOnlyAlertOnce(true)
            .setContentIntent(openIntent)
            .addAction(
                0,
                getString(if (isPaused) R.string.timer_resume else R.string.timer_pause),
                toggleIntent,
            )
            .addAction(0, getString(R.string.timer_finish_save), finishIntent)
            .build()
    }

    /**
     * Runs from onCreate, so the channel exists before any notification that uses CHANNEL_ID is
     * posted; IMPORTANCE_LOW posts it without sound.
     */
    private fun ensureChannel() {
        val manager = getSystemService(NotificationManager::class.java)
        manager?.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                getString(R.string.timer_channel_name),
                NotificationManager.IMPORTANCE_LOW,
            )
        )
    }

    override fun onDestroy() {
        tickerJob?.cancel()
        // Cancelling the scope also ends any coroutine still running, including the ticker and
        // handlers waiting on the repository.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        const val ACTION_START_OR_RESUME = "com.soltetia.app.timer.START_OR_RESUME"
        const val ACTION_PAUSE = "com.soltetia.app.timer.PAUSE"
        const val ACTION_FINISH_SAVE = "com.soltetia.app.timer.FINISH_SAVE"
        const val EXTRA_HABIT_ID = "extra_habit_id"
        const val EXTRA_HABIT_TITLE = "extra_habit_title"

        private const val CHANNEL_ID = "soltetia_habit_timer"
        /**
         * One fixed id means every notify call and startForeground replace the same notification
         * rather than adding new ones.
         */
        private const val NOTIFICATION_ID = 4102

        fun startOrResume(context: Context, habitId: String, habitTitle: String) {
            val intent = Intent(context, HabitTimerForegroundService::class.java).apply {
                action = ACTION_START_OR_RESUME
                putExtra(EXTRA_HABIT_ID, habitId)
                putExtra(EXTRA_HABIT_TITLE, habitTitle)
            }
            // Start uses startForegroundService because this command puts the service in the
            // foreground; pause and finish below use plain startService.
            context.startForegroundService(intent)
        }

        fun pause(context: Context, habitId: String) {
            val intent = Intent(context, HabitTimerForegroundService::class.java).apply {
                action = ACTION_PAUSE
                putExtra(EXTRA_HABIT_ID, habitId)
            }
            context.startService(intent)
        }

        fun finishAndSave(context: Context, habitId: String) {
            val intent = Intent(context, HabitTimerForegroundService::class.java).apply {
                action = ACTION_FINISH_SAVE
                putExtra(EXTRA_HABIT_ID, habitId)
            }
            context.startService(intent)
        }
    }
}
