/*
 * A Compose screen times one habit and also lets the user log time for it by hand. The habit and
 * the active timer arrive as flows from container.repository. A LaunchedEffect keyed on the timer
 * snapshot turns that snapshot into displaySeconds through TimerEngine, and the clock text, the
 * progress ring and the finish button all read displaySeconds. Starting, pausing and finishing go
 * through HabitTimerForegroundService. After a finish, the screen waits for the stored timer to
 * stop matching this habit before it leaves. The manual card turns the hours and minutes text into
 * seconds and saves it for the date captured when the screen was first composed.
 */
package com.soltetia.app.feature.timer

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.ActiveTimerStatus
import com.soltetia.app.domain.TimerEngine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun TimerScreen(
    habitId: String,
    container: AppContainer,
    onSavedAndExit: () -> Unit
) {
    val context = LocalContext.current
    val haptics = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // remember has no keys, so this date is read once per composition; a manual entry made after
    // midnight still uses the earlier date.
    val today = remember { container.timeProvider.todayLocalDate() }

    // Both flows start at null, so until the first emission the title is empty, the desire label
    // is hidden and the ring target falls back to its default.
    val habit by container.repository.observeHabit(habitId).collectAsStateWithLifecycle(initialValue = null)
    val timerSnap by container.repository.observeActiveTimer().collectAsStateWithLifecycle(initialValue = null)

    // This is the only state behind the clock text, the ring progress and the finish button's
    // enabled flag.
    var displaySeconds by remember { mutableIntStateOf(0) }

    var manualHoursText by remember { mutableStateOf(value = "0") }
    var manualMinutesText by remember { mutableStateOf(value = "0") }
    var savingManual by remember { mutableStateOf(value = false) }

    // Ticks the displayed time while the active timer belongs to this habit; stops once it is paused.
    LaunchedEffect(timerSnap) {
        // The local copy allows smart casts and pins the loop to the snapshot that started this
        // run; a new timerSnap cancels this run and starts another.
        val snap = timerSnap
        // A timer that belongs to another habit shows 0 here rather than that habit's time.
        if (snap == null || snap.habitId != habitId) {
            displaySeconds = 0
            return@LaunchedEffect
        }
        while (isActive) {
            displaySeconds = TimerEngine.computeCurrentElapsedSeconds(
                snapshot = snap,
                currentElapsedRealtimeMs = container.timeProvider.elapsedRealtimeMs(),
                currentWallClockMs = container.timeProvider.nowEpochMs()
            )
            // A paused snapshot is converted once to show the frozen time, and then the loop ends;
            // it runs again only when timerSnap changes.
            if (snap.status == ActiveTimerStatus.PAUSED) break
            // Recomputing every half second keeps the shown seconds from lagging by up to a full
            // second.
            delay(500)
        }
    }

    // targetIntensity is divided into seconds, so it is raised to at least 1 to avoid dividing by
    // zero. With no habit, or no target, the goal is 3600 seconds.
    val targetSec = habit?.targetIntensity?.coerceAtLeast(1) ?: 3600
    // For example, a target of 1800 and 900 elapsed seconds gives 0.5. Going past the target caps
    // the value at 1, a full ring.
    val progressTarget = (displaySeconds.toFloat() / targetSec.toFloat()).coerceIn(0f, 1f)
    // Each new target animates over 300 ms, so the half-second ticks move the ring smoothly
    // instead of in jumps.
    val progress by animateFloatAsState(
        targetValue = progressTarget,
        animationSpec = tween(300),
        label = "timerRingProgress"
    )

    // Both flags are false when there is no timer or it belongs to another habit, and the button
    // then shows the play label.
    val isRunning = timerSnap?.habitId == habitId && timerSnap?.status == ActiveTimerStatus.RUNNING
    val isPaused = timerSnap?.habitId == habitId && timerSnap?.status == ActiveTimerStatus.PAUSED

    // Text that is not a number, or is negative, counts as 0. For example, "1" hours and "30"
    // minutes gives 3600 + 1800 = 5400 seconds, while "-2" and "15" gives 900.
    val manualEntrySeconds = (manualHoursText.toIntOrNull()?.coerceAtLeast(0) ?: 0) * 3600 +
        (manualMinutesText.toIntOrNull()?.coerceAtLeast(0) ?: 0) * 60

    // The service does the save; the screen leaves once the stored timer no longer belongs to
    // this habit, so the save has been taken in hand and a leftover running timer is not shown.
    suspend fun finishTimerAndExit(onSavedAndExit: () -> Unit) {
        // first suspends until an emission is null or names another habit. That tells the screen
        // the service has taken over the save, so it never leaves while a timer for this habit is
        // still running.
        container.repository.observeActiveTimer().first { it == null || it.habitId != habitId }
        onSavedAndExit()
    }

    // The back arrow calls onSavedAndExit directly and sends nothing to the service, so going back
    // neither pauses nor saves the timer.
    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        text = "Cronómetro · ${habit?.title.orEmpty()}"
                    )
                },
                navigationIcon = {
                    IconButton(
                        onClick = {
                            onSavedAndExit()
                        }
                    ) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                            contentDescription = null
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(20.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The desire label only appears once the habit has loaded.
            habit?.let { h ->
                Text(
                    text = h.desire.uppercase(),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold
                )
            }

            // The Box stacks the clock text in the centre of the ring, and both use the same 210
            // dp size.
            Box(contentAlignment = Alignment.Center, modifier = Modifier.size(210.dp)) {
                CircularProgressIndicator(
                    progress = { progress },
                    modifier = Modifier.size(210.dp),
                    color = MaterialTheme.colorScheme.primary,
                    trackColor = MaterialTheme.colorScheme.surfaceVariant,
                    strokeWidth = 10.dp
                )
                Text(
                    text = TimerEngine.formatDurationHms(displaySeconds),
                    style = MaterialTheme.typography.headlineLarge,
                    fontWeight = FontWeight.Bold
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top
            ) {
                // A running timer is paused. In every other case, whether paused, absent or owned
                // by another habit, startOrResume is sent with the current title, which is empty
                // until the habit loads.
                OutlinedButton(
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                        if (isRunning) {
                            HabitTimerForegroundService.pause(context, habitId)
                        } else {
                            HabitTimerForegroundService.startOrResume(context, habitId, habit?.title.orEmpty())
                        }
                    },
                    modifier = Modifier.weight(1f)
                ) {
                    // The label follows the same running and paused flags that decide what the
                    // click sends.
                    TimerPauseResumeContent(isRunning, isPaused)
                }

                // The button is disabled at 0 seconds, which covers a timer that belongs to
                // another habit. On click, the finish request goes to the service first, and then
                // a coroutine waits in finishTimerAndExit before leaving.
                Button(
                    enabled = displaySeconds > 0,
                    modifier = Modifier.weight(1f),
                    onClick = {
                        haptics.performHapticFeedback(HapticFeedbackType.LongPress)
                        HabitTimerForegroundService.finishAndSave(context, habitId)
                        scope.launch { finishTimerAndExit(onSavedAndExit) }
                    }
                ) {
                    TimerButtonLabel()
                }
            }

            Spacer(Modifier.height(4.dp))

            Card(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    Text(
                        text = "Registro manual",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        OutlinedTextField(
                            value = manualHoursText,
                            onValueChange = { manualHoursText = it },
                            label = { Text("Horas") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                        OutlinedTextField(
                            value = manualMinutesText,
                            onValueChange = { manualMinutesText = it },
                            label = { Text("Minutos") },
                            singleLine = true,
                            modifier = Modifier.weight(1f)
                        )
                    }
                    // savingManual keeps the button disabled while the save coroutine runs, so a
                    // second tap cannot add the same entry twice.
                    Button(
                        enabled = manualEntrySeconds > 0 && !savingManual,
                        modifier = Modifier.fillMaxWidth(),
                        onClick = {
                            savingManual = true
                            scope.launch {
                                // The entry is stored in seconds against the date captured in
                                // today, not the date at the moment of the tap.
                                container.repository.addManualTimeEntry(habitId, today, manualEntrySeconds)
                                savingManual = false
                                // The screen leaves only after addManualTimeEntry returns.
                                onSavedAndExit()
                            }
                        }
                    ) {
                        Text("Guardar registro")
                    }
                }
            }
        }
    }
}

/**
 * isRunning is checked first, so it wins if both flags are true. When neither is true, the play
 * label is used.
 */
@Composable
fun TimerPauseResumeContent(isRunning: Boolean, isPaused: Boolean) {
    Text(
        text = stringResource(
            when {
                isRunning -> R.string.timer_pause
                isPaused -> R.string.timer_resume
                else -> R.string.timer_play
            }
        )
    )
}

/**
 * The finish button's label is a string resource, while the screen's other labels are written
 * inline in Spanish.
 */
@Composable
fun TimerButtonLabel() {
    Text(text = stringResource(R.string.timer_finish_save))
}
