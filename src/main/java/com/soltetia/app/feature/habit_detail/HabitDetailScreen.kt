/*
 * Shows one habit for one date and turns state flags into dialogs. Repository flows feed the
 * habit, its logs and the app state. Derived values such as maxDisplay, loggedDisplay and
 * unlockSource are recomputed on every composition and passed into the card content objects,
 * together with flags like showManualDialog and showStatsAdPrompt. After the scaffold, each set
 * flag renders its dialog, and the rewarded prompts go through the local showAd helper. Amounts
 * flow back through commitDisplayAchievement and saveDisplayAchievement, which update the
 * previewDisplay, syncStatusRes and celebrationKey owned here.
 */
package com.soltetia.app.feature.habit_detail

import android.app.Activity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.DailyLogStatus
import com.soltetia.app.domain.HabitDomainEngine
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.MonetizationPolicy
import com.soltetia.app.domain.RewardedActionType
import com.soltetia.app.domain.UnlockSource
import com.soltetia.app.ui.components.CelebrationConfettiOverlay
import com.soltetia.app.ui.components.Consolidation21DaysGrid
import com.soltetia.app.ui.components.GitHubYearHeatmap

import java.time.LocalDate

import kotlinx.coroutines.launch

/**
 * One habit on one date: the daily achievement, streaks, the 21-day grid and year heatmap, the
 * streak freeze and the reminder, with the ad prompts those parts raise.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HabitDetailScreen(
    habitId: String,
    initialDateIso: String?,
    container: AppContainer,
    onEdit: () -> Unit,
    onDeleted: () -> Unit,
    onStats: () -> Unit,
    onTimer: () -> Unit,
    onPaywall: () -> Unit,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Without an Activity no ad can be shown, so the prompts then just close.
    val activity = context as? Activity
    val scope = rememberCoroutineScope()
    // Remembered without keys, so the date stays fixed for as long as the screen stays composed,
    // even across midnight.
    val today = remember { container.timeProvider.todayLocalDate() }
    // A null initialDateIso means today; any other text must be an ISO date, or LocalDate.parse
    // throws.
    val targetDate = remember(initialDateIso) { initialDateIso?.let(LocalDate::parse) ?: today }
    // Only dates before today count as past; today and any later date take the live path and the
    // first-log check.
    val isPastDay = targetDate.isBefore(today)

    // Kept as State: the card classes read it at click time.
    val appState = container.repository.observeAppState().collectAsStateWithLifecycle(initialValue = null)
    // Both flows start empty, so the body renders nothing until the habit arrives, and the day's
    // log is absent until the logs arrive.
    val habitOrNull by container.repository.observeHabit(habitId).collectAsStateWithLifecycle(initialValue = null)
    val logs by container.repository.observeLogsForHabit(habitId).collectAsStateWithLifecycle(initialValue = emptyList())

    // The amount the badge shows while dragging or editing, in display units; it is reset from the
    // stored amount and after a gated commit.
    val previewDisplay = remember { mutableIntStateOf(0) }
    val showManualDialog = remember { mutableStateOf(false) }
    // Non-null while a first log of today waits for its rewarded ad; the value is the display
    // amount to save once the reward is earned.
    val pendingFirstLogValue = remember { mutableStateOf<Int?>(null) }
    val syncStatusRes = remember { mutableStateOf<Int?>(null) }
    // Each increment retriggers the confetti overlay; the count itself carries no other meaning.
    val celebrationKey = remember { mutableIntStateOf(0) }
    val showStatsAdPrompt = remember { mutableStateOf(false) }
    val showFreezePrompt = remember { mutableStateOf(false) }
    var showArchiveConfirm by remember { mutableStateOf(false) }
    // The 8:00 defaults stay until the habit supplies its own reminder time.
    val reminderHour = remember { mutableIntStateOf(8) }
    val reminderMinute = remember { mutableIntStateOf(0) }
    val pendingEnableReminder = remember { mutableStateOf(false) }
    val reminderNoticeRes = remember { mutableStateOf<Int?>(null) }

    // The reminder card asks for the permission and sets the pending flag; a grant then enables
    // the reminder it was asked for, and the flag is cleared either way.
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            val h = habitOrNull
            // The habit is read when the result arrives, so a grant while no habit is loaded
            // enables nothing.
            if (granted && pendingEnableReminder.value && h != null) {
                scope.launch {
                    setReminderEnabled(
                        container = container,
                        habit = h,
                        enabled = true,
                        reminderHour = reminderHour,
                        reminderMinute = reminderMinute,
                    )
                }
            }
            pendingEnableReminder.value = false
        }

    // Keyed on the stored time, so a changed hour or minute refreshes the card's fields, while a
    // null value leaves the current field untouched.
    LaunchedEffect(habitOrNull?.reminderHour, habitOrNull?.reminderMinute) {
        habitOrNull?.reminderHour?.let { reminderHour.intValue = it }
        habitOrNull?.reminderMinute?.let { reminderMinute.intValue = it }
    }

    val habit = habitOrNull
    val isTimeHabit = habit?.intensityType == IntensityType.TIME
    // TIME habits store seconds and show minutes.
    val maxDisplay = when {
        // A placeholder while the habit loads; nothing reads it then, because the body and the
        // dialogs are skipped.
        habit == null -> 1
        // Whole minutes of the target, at least 1: 1800 seconds give 30, 90 give 1, and 45 give 0,
        // which is raised to 1.
        isTimeHabit -> (habit.targetIntensity / 60).coerceAtLeast(1)
        else -> habit.targetIntensity
    }
    // Non-time habits show their own unit, or no unit when it is unset.
    val displayUnit = if (isTimeHabit) "min" else habit?.intensityUnit.orEmpty()
    // If several logs share the date, the last one in the list wins.
    val dayLog = logs.lastOrNull { it.logDate == targetDate }
    // Integer division truncates: 1500 stored seconds show as 25 and 89 as 1, and with no log the
    // amount is 0.
    val loggedDisplay = (dayLog?.loggedIntensity ?: 0).let { if (isTimeHabit) it / 60 else it }
    // Timer seconds of the same log in whole minutes, so 119 seconds read as 1.
    val timerMinutesToday = (dayLog?.timerIntensitySeconds ?: 0) / 60

    // The preview follows the stored amount whenever it changes.
    LaunchedEffect(loggedDisplay) { previewDisplay.intValue = loggedDisplay }

    // Today always saves as LIVE. A past date saves as PRO_EDIT only when the app state has loaded
    // and Pro is active now; an unloaded state or no Pro both give REWARDED_AD_WEEK.
    val unlockSource = when {
        !isPastDay -> UnlockSource.LIVE
        appState.value?.let { MonetizationPolicy.isProActive(it, container.timeProvider.nowEpochMs()) } == true ->
            UnlockSource.PRO_EDIT
        else -> UnlockSource.REWARDED_AD_WEEK
    }

    // The Box lets the confetti overlay sit above the whole scaffold, top bar included.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(text = habit?.title.orEmpty()) },
                    navigationIcon = {
                        IconButton(onClick = onBack) {
                            Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                        }
                    },
                    actions = {
                        TextButton(onClick = onEdit) { Text(stringResource(R.string.action_edit)) }
                        TextButton(onClick = { showArchiveConfirm = true }) {
                            Text(stringResource(R.string.action_archive))
                        }
                    },
                )
            },
        ) { padding ->
            if (habit == null) return@Scaffold
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .padding(16.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                Text(
                    text = habit.desire.uppercase(),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Bold,
                )
                DetailCard {
                    // The call builds a content object that is then invoked with the card's
                    // ColumnScope, so its content lays out inside this card.
                    HabitDetailColumnContent(
                        isTimeHabit = isTimeHabit,
                        timerMinutesToday = timerMinutesToday,
                        maxDisplay = maxDisplay,
                        displayUnit = displayUnit,
                        previewDisplay = previewDisplay,
                        appState = appState,
                        isPastDay = isPastDay,
                        container = container,
                        today = today,
                        loggedDisplay = loggedDisplay,
                        scope = scope,
                        currentHabit = habit,
                        targetDate = targetDate,
                        unlockSource = unlockSource,
                        onOpenTimer = onTimer,
                        onOpenStats = onStats,
                        onOpenPaywall = onPaywall,
                        showManualDialog = showManualDialog,
                        pendingFirstLogValue = pendingFirstLogValue,
                        syncStatusRes = syncStatusRes,
                        celebrationKey = celebrationKey,
                        showStatsAdPrompt = showStatsAdPrompt,
                    ).invoke(this)
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = stringResource(R.string.streak_label, habit.currentStreak),
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.primary,
                    )
                    Text(
                        text = stringResource(R.string.best_streak_label, habit.bestStreak),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // Shown only when the target date's log has the FROZEN status, whichever path
                // froze it.
                if (dayLog?.status == DailyLogStatus.FROZEN) {
                    Text(
                        text = stringResource(R.string.status_frozen),
                        color = MaterialTheme.colorScheme.primary,
                        fontWeight = FontWeight.Medium,
                    )
                }
                DetailCard {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        Text(
                            text = stringResource(R.string.consolidation_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold,
                        )
                        // The progress count is capped at the goal, so a count above
                        // CONSOLIDATION_GOAL_DAYS still shows the goal.
                        Text(
                            text = if (habit.isConsolidated) {
                                stringResource(R.string.consolidation_unlocked)
                            } else {
                                stringResource(
                                    R.string.consolidation_progress,
                                    habit.consolidatedDaysCount.coerceAtMost(HabitDomainEngine.CONSOLIDATION_GOAL_DAYS),
                                )
                            },
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The grid shows the current consolidation window, not the habit's first
                        // 21 days.
                        Consolidation21DaysGrid(
                            startedOn = HabitDomainEngine.computeConsolidationWindowStart(
                                frequencyType = habit.frequencyType,
                                frequencyValue = habit.frequencyValue,
                                logs = logs,
                                today = today,
                                fallbackStart = habit.startedOn,
                            ),
                            logs = logs,
                        )
                        // The heatmap runs from the habit's start to the remembered today, unlike
                        // the grid, whose start is recomputed from the logs.
                        GitHubYearHeatmap(startedOn = habit.startedOn, today = today, logs = logs)
                    }
                }
                DetailCard {
                    // The freeze card gets appState as State, so it can read it at click time, and
                    // gets showFreezePrompt, the flag whose dialog is rendered further down.
                    StreakFreezeCardContent(appState, container, scope, habit, today, showFreezePrompt).Content()
                }
                DetailCard {
                    // Receives the permission launcher and the pending flag that the launcher
                    // callback above consumes.
                    ReminderCardContent(
                        habit,
                        context,
                        notificationPermissionLauncher,
                        scope,
                        container,
                        reminderHour,
                        reminderMinute,
                        pendingEnableReminder,
                        reminderNoticeRes,
                    ).invoke(this)
                }
            }
        }
        // triggerKey is celebrationKey, which saveDisplayAchievement increments when an amount
        // reaches maxDisplay.
        CelebrationConfettiOverlay(
            triggerKey = celebrationKey.intValue,
            message = stringResource(R.string.celebration_goal_reached),
        )
    }

    // Everything below needs the loaded habit, so no dialog can appear before it arrives.
    if (habit == null) return

    if (showManualDialog.value) {
        // The remember sits inside the if, so the field is seeded afresh from the preview each
        // time the dialog opens.
        var manualText by remember { mutableStateOf(previewDisplay.intValue.toString()) }
        AlertDialog(
            onDismissRequest = { showManualDialog.value = false },
            title = { Text(stringResource(R.string.manual_edit_dialog_title), fontWeight = FontWeight.Bold) },
            text = {
                OutlinedTextField(
                    value = manualText,
                    onValueChange = { manualText = it },
                    label = { Text(displayUnit) },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            },
            confirmButton = {
                Button(onClick = {
                    // Text that is not a whole number closes the dialog without saving.
                    val v = manualText.trim().toIntOrNull()?.coerceAtLeast(0)
                    showManualDialog.value = false
                    if (v != null) {
                        // By here v is a whole number of at least 0, for example ' 12 ' gave 12
                        // and '-5' gave 0. The preview takes it first, and
                        // commitDisplayAchievement puts it back to loggedDisplay if the first-log
                        // ad is required.
                        previewDisplay.intValue = v
                        commitDisplayAchievement(
                            isPastDay = isPastDay,
                            container = container,
                            today = today,
                            loggedDisplayAmount = loggedDisplay,
                            appState = appState,
                            previewDisplay = previewDisplay,
                            pendingFirstLogValue = pendingFirstLogValue,
                            isTimeHabit = isTimeHabit,
                            maxDisplay = maxDisplay,
                            scope = scope,
                            currentHabit = habit,
                            targetDate = targetDate,
                            unlockSource = unlockSource,
                            syncStatusRes = syncStatusRes,
                            celebrationKey = celebrationKey,
                            v = v,
                        )
                    }
                }) { Text(stringResource(R.string.detail_save_log)) }
            },
            dismissButton = {
                TextButton(onClick = { showManualDialog.value = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }

    // Each prompt shows one rewarded ad; only an earned reward runs the gated action.
    fun showAd(actionType: RewardedActionType, close: () -> Unit, onEarned: (String) -> Unit) {
        // Read at click time from State, so the ad gets the current user and device ids.
        val state = appState.value
        // An app state that has not loaded also just closes the prompt, since the ids come from
        // it.
        if (activity == null || state == null) {
            close()
            return
        }
        // close runs before onEarned, so the prompt is gone before the gated action starts; a
        // dismissal without a reward only closes it.
        container.adMobManager.showRewardedVideo(
            activity = activity,
            actionType = actionType,
            userId = state.loggedInUserId,
            deviceId = state.localDeviceId,
            onEarned = { nonce ->
                close()
                onEarned(nonce)
            },
            onDismissedWithoutReward = close,
        )
    }

    // Captured per composition, so onWatch still saves this value even though the close callback
    // clears the State first.
    val pendingValue = pendingFirstLogValue.value
    if (pendingValue != null) {
        RewardedAdPrompt(
            titleRes = R.string.ad_gate_first_log_title,
            bodyRes = R.string.ad_gate_first_log_body,
            onDismiss = { pendingFirstLogValue.value = null },
            onWatch = {
                showAd(RewardedActionType.FIRST_DAILY_LOG, close = { pendingFirstLogValue.value = null }) {
                    // Remembered for the day, so later logs today are not asked again.
                    container.adMobManager.markFirstDailyLogAdWatched(today.toString())
                    // The preview shows the paid-for amount at once, ahead of the coroutine save.
                    previewDisplay.intValue = pendingValue
                    // Goes to saveDisplayAchievement directly and skips the first-log check that
                    // raised this prompt.
                    saveDisplayAchievement(
                        container = container,
                        scope = scope,
                        currentHabit = habit,
                        targetDate = targetDate,
                        unlockSource = unlockSource,
                        isTimeHabit = isTimeHabit,
                        maxDisplay = maxDisplay,
                        syncStatusRes = syncStatusRes,
                        celebrationKey = celebrationKey,
                        v = pendingValue,
                    )
                }
            },
        )
    }

    if (showStatsAdPrompt.value) {
        // An earned reward just opens stats; the nonce is not used here.
        RewardedAdPrompt(
            titleRes = R.string.ad_gate_stats_title,
            bodyRes = R.string.ad_gate_stats_body,
            onDismiss = { showStatsAdPrompt.value = false },
            onWatch = {
                showAd(RewardedActionType.VIEW_STATS, close = { showStatsAdPrompt.value = false }) { onStats() }
            },
        )
    }

    if (showFreezePrompt.value) {
        // The reward nonce goes with the freeze as REWARDED_AD, whereas the Pro path in
        // applyFreezeStreak sends PRO_QUOTA and null.
        RewardedAdPrompt(
            titleRes = R.string.ad_gate_freeze_title,
            bodyRes = R.string.ad_gate_freeze_body,
            onDismiss = { showFreezePrompt.value = false },
            onWatch = {
                showAd(RewardedActionType.FREEZE_STREAK, close = { showFreezePrompt.value = false }) { nonce ->
                    scope.launch { container.repository.freezeStreak(habit.id, today, "REWARDED_AD", nonce) }
                }
            },
        )
    }

    if (showArchiveConfirm) {
        AlertDialog(
            onDismissRequest = { showArchiveConfirm = false },
            title = { Text(stringResource(R.string.archive_confirm_title), fontWeight = FontWeight.Bold) },
            text = { Text(stringResource(R.string.archive_confirm_body)) },
            confirmButton = {
                Button(onClick = {
                    showArchiveConfirm = false
                    scope.launch {
                        container.repository.setHabitArchived(habit.id, true)
                        // onDeleted runs only after the archive write returns, so navigation
                        // follows the stored change.
                        onDeleted()
                    }
                }) { Text(stringResource(R.string.action_archive)) }
            },
            dismissButton = {
                TextButton(onClick = { showArchiveConfirm = false }) {
                    Text(stringResource(R.string.action_cancel))
                }
            },
        )
    }
}

@Composable
private fun DetailCard(content: @Composable ColumnScope.() -> Unit) {
    // The shared look of every card on the screen: full width, 18 dp corners, surface colour and a
    // thin outline.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        content = content,
    )
}

@Composable
private fun RewardedAdPrompt(titleRes: Int, bodyRes: Int, onDismiss: () -> Unit, onWatch: () -> Unit) {
    // Both dismissing and Cancel call onDismiss. The watch button does not close the dialog
    // itself, so onWatch must clear its own flag, as the close passed to showAd does.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(titleRes), fontWeight = FontWeight.Bold) },
        text = { Text(stringResource(bodyRes)) },
        confirmButton = {
            Button(onClick = onWatch) { Text(stringResource(R.string.watch_rewarded_video)) }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) { Text(stringResource(R.string.action_cancel)) }
        },
    )
}
