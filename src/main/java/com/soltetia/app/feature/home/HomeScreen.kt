/*
 * Renders the home screen: a strip of the last seven days, and a card for each active habit
 * showing its progress on the chosen day. Repository flows are collected with lifecycle awareness.
 * Together with selectedDate, they feed remembered maps that the strip and the cards read. Taps on
 * past days and on create-habit go through MonetizationPolicy. A decision that needs a rewarded ad
 * is stored in pendingAdGate, and that makes the dialog at the end of HomeScreen appear. When the
 * reward is earned, grantRewardedGate receives the gate type and the pending state holders.
 * HabitHomeCard draws one habit from its log for the selected day.
 */
package com.soltetia.app.feature.home

import android.app.Activity
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.*
import androidx.compose.runtime.*
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.soltetia.app.AppContainer
import com.soltetia.app.domain.AccessDecision
import com.soltetia.app.domain.Habit
import com.soltetia.app.domain.HabitDailyLog
import com.soltetia.app.domain.HabitDomainEngine
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.MonetizationPolicy
import com.soltetia.app.domain.RewardedActionType
import com.soltetia.app.ui.components.SoltetiaIcons
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * HomeScreen never navigates by itself. Every route out goes through the callbacks it receives.
 * The ad dialog is composed after the Scaffold, so it shows on top of it whenever pendingAdGate is
 * non-null.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HomeScreen(
    container: AppContainer,
    onCreateHabit: () -> Unit,
    onOpenHabitDetail: (String, String) -> Unit,
    onOpenRegister: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenPaywall: () -> Unit
) {
    val context = LocalContext.current
    // This is null when the context is not an Activity. In that case the dialog's confirm button
    // closes the gate instead of showing an ad.
    val activity = context as? Activity
    // The scope is tied to this composition. A grantRewardedGate call launched in it is cancelled
    // if HomeScreen leaves composition before the call finishes.
    val scope = rememberCoroutineScope()

    // remember has no key, so today is read once for as long as HomeScreen stays composed.
    // weekStart, weekDates and the log query all derive from this value.
    val today = remember { container.timeProvider.todayLocalDate() }
    // The selection starts at today. It is changed by clicks in the week strip and is also handed
    // to grantRewardedGate.
    val selectedDate = remember { mutableStateOf(today) }

    // The State handle itself is kept, not just its value, so the title and actions composables
    // can read it. The value stays null until the first emission, and the gating code treats null
    // as "not loaded".
    val appStateHandle = container.repository.observeAppState().collectAsStateWithLifecycle(initialValue = null)
    val appState by appStateHandle
    // Until the flow first emits, habits is the empty initial list. That shows the empty-state
    // card and gives requestCreateHabit a count of 0.
    val habits by container.repository.observeActiveHabits().collectAsStateWithLifecycle(initialValue = emptyList())

    // Load current week logs (last 7 days ending today)
    val weekStart = today.minusDays(6)
    // weekStart is six days before today. Together with today, the queried range matches the seven
    // dates in weekDates.
    val weekLogs by container.repository.observeLogsBetween(weekStart, today)
        .collectAsStateWithLifecycle(initialValue = emptyList())

    // AdMob rewarded gate: held while we await reward callback
    val pendingAdGate = remember { mutableStateOf<RewardedActionType?>(null) }
    // This holds the past date whose ad gate is open, so it can be passed to grantRewardedGate
    // when the reward arrives.
    val pendingPastDate = remember { mutableStateOf<LocalDate?>(null) }

    // Days of current week (oldest → newest)
    val weekDates = remember(today) {
        (6 downTo 0).map { today.minusDays(it.toLong()) }
    }

    // Logs for the currently selected day, keyed by habitId
    val logsForSelectedDay = remember(weekLogs, selectedDate.value) {
        // Keyed on both weekLogs and the selected date, so it recomputes when either changes. If
        // two logs share a habitId on that date, associateBy keeps the last one.
        weekLogs.filter { it.logDate == selectedDate.value }.associateBy { it.habitId }
    }

    // Which dates in the visible week have any activity
    val activeDatesInWeek = remember(weekLogs) {
        // A log with intensity 0 does not mark its date, so the strip shows a dot only for days
        // with real progress.
        weekLogs.filter { it.loggedIntensity > 0 }.map { it.logDate }.toSet()
    }

    // The FAB runs the same create-habit gate as the empty-state card. It opens the ad dialog or
    // calls onCreateHabit, depending on the policy decision.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { HomeTitleRowContent(onOpenSettings, onOpenRegister, appStateHandle) },
                actions = { HomeTopAppBarActions(onOpenPaywall, onOpenSettings, appStateHandle, container) }
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { requestCreateHabit(appState, habits, container, onCreateHabit, pendingAdGate) },
                icon = { Icon(Icons.Filled.Add, contentDescription = null) },
                text = { Text("Novo hábito") },
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .padding(horizontal = 16.dp)
        ) {
            // ── Weekly day selector ──────────────────────────────────────────
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 0.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.Top
            ) {
                // weekDates runs from oldest to newest. For example, if today is the 10th, the
                // cells show the 4th through the 10th, with today last.
                weekDates.forEach { date ->
                    val isSelected = date == selectedDate.value
                    val hasActivity = activeDatesInWeek.contains(date)
                    val bgColor = if (isSelected) MaterialTheme.colorScheme.primary
                                  else MaterialTheme.colorScheme.surface
                    val fgColor = if (isSelected) MaterialTheme.colorScheme.onPrimary
                                  else MaterialTheme.colorScheme.onSurface

                    Column(
                        modifier = Modifier
                            .weight(1f)
                            .clip(RoundedCornerShape(12.dp))
                            .background(bgColor)
                            .border(
                                width = 1.dp,
                                color = if (isSelected) MaterialTheme.colorScheme.primary
                                        else MaterialTheme.colorScheme.outlineVariant,
                                shape = RoundedCornerShape(12.dp)
                            )
                            .clickable {
                                val state = appState
                                // Today is selected without a policy check. So is any date while
                                // appState is still null. Only past dates with loaded state are
                                // evaluated.
                                if (state != null && date != today) {
                                    // The decision depends on the target date relative to today,
                                    // the stored app state and the current epoch time. The same
                                    // tap can therefore give different results over time.
                                    val dec = MonetizationPolicy.evaluateEditDateLog(
                                        targetDate = date,
                                        today = today,
                                        state = state,
                                        nowEpochMs = container.timeProvider.nowEpochMs()
                                    )
                                    // Every allowed decision simply moves the selection. Spending
                                    // a credit is left to the policy and is not done here.
                                    when (dec) {
                                        AccessDecision.AllowedFree,
                                        AccessDecision.AllowedPro,
                                        is AccessDecision.AllowedWithCredit -> selectedDate.value = date
                                        is AccessDecision.RequiresRewardedAd -> {
                                            // The tapped date is stored before the gate opens so
                                            // that grantRewardedGate receives it along with
                                            // selectedDate once the reward arrives. Every dismiss
                                            // or failure path below clears it together with
                                            // pendingAdGate.
                                            pendingPastDate.value = date
                                            pendingAdGate.value = dec.actionType
                                        }
                                        // When a subscription is required, the selection stays
                                        // where it was and nothing is opened.
                                        AccessDecision.RequiresProSubscription -> { }
                                    }
                                } else {
                                    // This covers taps on today, and any tap before appState has
                                    // loaded.
                                    selectedDate.value = date
                                }
                            }
                            .padding(vertical = 8.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Shows the first two characters of the short localized day name. For
                        // example, "Mon" becomes "Mo".
                        Text(
                            text = date.dayOfWeek.getDisplayName(TextStyle.SHORT, Locale.getDefault()).take(2),
                            color = fgColor,
                            style = MaterialTheme.typography.labelSmall
                        )
                        Text(
                            text = date.dayOfMonth.toString(),
                            color = fgColor,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // Activity dot
                        Spacer(Modifier.height(3.dp))
                        // When there is no activity, the dot is drawn fully transparent instead of
                        // being removed. This keeps every cell the same height.
                        Box(
                            modifier = Modifier
                                .size(5.dp)
                                .clip(CircleShape)
                                .background(
                                    when {
                                        // The selected-and-active case must come first. Otherwise
                                        // the primary dot would vanish against the primary
                                        // background of the selected cell.
                                        hasActivity && isSelected -> MaterialTheme.colorScheme.onPrimary
                                        hasActivity -> MaterialTheme.colorScheme.primary
                                        else -> MaterialTheme.colorScheme.surface.copy(alpha = 0f)
                                    }
                                )
                        )
                    }
                }
            }

            // ── Habit list ───────────────────────────────────────────────────
            if (habits.isEmpty()) {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center
                ) {
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(22.dp),
                        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                    ) {
                        // It receives the same state and callbacks as the FAB path, including
                        // pendingAdGate. A gate opened from this card therefore shows the same
                        // dialog.
                        EmptyHabitsContent(appState, habits, container, onCreateHabit, onOpenPaywall, pendingAdGate)
                    }
                }
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    // Keying by id keeps each card's animated progress with its habit when the
                    // list changes. The card click passes the selected date as
                    // LocalDate.toString(), for example "2024-03-05" in ISO form.
                    items(habits, key = { it.id }) { habit ->
                        HabitHomeCard(
                            habit = habit,
                            log = logsForSelectedDay[habit.id],
                            onCardClick = { onOpenHabitDetail(habit.id, selectedDate.value.toString()) }
                        )
                    }

                    // This trailing space lets the last card scroll clear of the floating action
                    // button.
                    item { Spacer(Modifier.height(72.dp)) }
                }
            }
        }
    }

    // ── AdMob rewarded gate dialog ───────────────────────────────────────────
    val gate = pendingAdGate.value
    // The dialog is shown exactly while a gate is pending. Every way of closing it sets
    // pendingAdGate back to null.
    if (gate != null) {
        // Both when expressions cover all five RewardedActionType values. Adding a value to the
        // enum will not compile until it gets a title and a body here.
        val titleRes = when (gate) {
            RewardedActionType.CREATE_EXTRA_HABIT -> com.soltetia.app.R.string.ad_gate_extra_habit_title
            RewardedActionType.UNLOCK_WEEK_LOGS -> com.soltetia.app.R.string.ad_gate_week_title
            RewardedActionType.FREEZE_STREAK -> com.soltetia.app.R.string.ad_gate_freeze_title
            RewardedActionType.VIEW_STATS -> com.soltetia.app.R.string.ad_gate_stats_title
            RewardedActionType.FIRST_DAILY_LOG -> com.soltetia.app.R.string.ad_gate_first_log_title
        }
        val bodyRes = when (gate) {
            RewardedActionType.CREATE_EXTRA_HABIT -> com.soltetia.app.R.string.ad_gate_extra_habit_body
            RewardedActionType.UNLOCK_WEEK_LOGS -> com.soltetia.app.R.string.ad_gate_week_body
            RewardedActionType.FREEZE_STREAK -> com.soltetia.app.R.string.ad_gate_freeze_body
            RewardedActionType.VIEW_STATS -> com.soltetia.app.R.string.ad_gate_stats_body
            RewardedActionType.FIRST_DAILY_LOG -> com.soltetia.app.R.string.ad_gate_first_log_body
        }

        // Tapping outside the dialog or pressing back clears both pending values, just like
        // Cancel.
        AlertDialog(
            onDismissRequest = { pendingAdGate.value = null; pendingPastDate.value = null },
            title = { Text(stringResource(titleRes), fontWeight = FontWeight.Bold) },
            text = { Text(stringResource(bodyRes)) },
            confirmButton = {
                Button(onClick = {
                    val state = appState
                    if (activity != null && state != null) {
                        // Both the user id and the device id from the loaded state go with the
                        // request. The dialog stays open until one of the callbacks, or the user,
                        // clears the gate.
                        container.adMobManager.showRewardedVideo(
                            activity = activity,
                            actionType = gate,
                            userId = state.loggedInUserId,
                            deviceId = state.localDeviceId,
                            onEarned = {
                                scope.launch {
                                    // grantRewardedGate gets the mutable holders themselves, not
                                    // their values. It can therefore read the pending date and
                                    // update the selection and the gate directly.
                                    grantRewardedGate(
                                        container, gate, onCreateHabit,
                                        pendingAdGate, pendingPastDate, selectedDate
                                    )
                                }
                            },
                            onDismissedWithoutReward = {
                                pendingAdGate.value = null
                                pendingPastDate.value = null
                            }
                        )
                    } else {
                        // With no Activity or no loaded state, no ad can be shown, so the gate is
                        // closed right away.
                        pendingAdGate.value = null
                    }
                }) { Text(stringResource(com.soltetia.app.R.string.watch_rewarded_video)) }
            },
            dismissButton = {
                TextButton(onClick = {
                    pendingAdGate.value = null
                    pendingPastDate.value = null
                }) { Text(stringResource(com.soltetia.app.R.string.action_cancel)) }
            }
        )
    }
}

/**
 * The create-habit gate of the FAB and of the empty list's button. Nothing happens until the app
 * state has loaded.
 */
internal fun requestCreateHabit(
    appState: LocalAppState?,
    habits: List<Habit>,
    container: AppContainer,
    onCreateHabit: () -> Unit,
    pendingAdGate: MutableState<RewardedActionType?>,
) {
    val state = appState ?: return
    // The count passed is the size of the active-habits list as currently collected. Habits that
    // are not active are not counted.
    val decision = MonetizationPolicy.evaluateCreateHabit(
        activeHabitCount = habits.size,
        state = state,
        nowEpochMs = container.timeProvider.nowEpochMs()
    )
    // An allowed decision goes straight to onCreateHabit. A rewarded-ad decision only opens the
    // dialog, and creation then follows from grantRewardedGate after the reward.
    when (decision) {
        is AccessDecision.AllowedFree,
        is AccessDecision.AllowedPro,
        is AccessDecision.AllowedWithCredit -> onCreateHabit()
        is AccessDecision.RequiresRewardedAd ->
            pendingAdGate.value = decision.actionType
        // When a subscription is required, the tap does nothing here, and no paywall is opened.
        AccessDecision.RequiresProSubscription -> { }
    }
}

// ── HabitHomeCard ────────────────────────────────────────────────────────────

@Composable
private fun HabitHomeCard(
    habit: Habit,
    log: HabitDailyLog?,
    onCardClick: () -> Unit
) {
    // A habit with no log for the selected day counts as 0.
    val logged = log?.loggedIntensity ?: 0
    // Dividing by at least 1 avoids dividing by zero, and the clamp caps overachievement. For
    // example, 45 of 60 gives 0.75, 90 of 60 gives 1.0, and a target of 0 with 0 logged gives 0.
    val targetProgress = (logged.toFloat() / habit.targetIntensity.coerceAtLeast(1)).coerceIn(0f, 1f)
    val progress by animateFloatAsState(
        targetValue = targetProgress,
        animationSpec = tween(350),
        label = "homeCardProgress"
    )
    // This uses the raw target, so a target of 0 counts as complete even with nothing logged.
    val isComplete = logged >= habit.targetIntensity

    val isTime = habit.intensityType == IntensityType.TIME
    // TIME values are treated as seconds and shown in whole minutes with integer division. For
    // example, 150 logged of 1800 reads "2 / 30 min". A target under 60 still shows at least 1
    // min.
    val progressLabel = if (isTime) {
        val loggedMin = logged / 60
        val targetMin = (habit.targetIntensity / 60).coerceAtLeast(1)
        "$loggedMin / $targetMin min"
    } else {
        "$logged / ${habit.targetIntensity} ${habit.intensityUnit}"
    }

    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onCardClick),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(
            1.dp,
            if (isComplete) MaterialTheme.colorScheme.primary
            else MaterialTheme.colorScheme.outlineVariant
        )
    ) {
        Column(modifier = Modifier.padding(16.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Surface(shape = RoundedCornerShape(6.dp), color = MaterialTheme.colorScheme.primaryContainer) {
                    Text(
                        text = "Objetivo",
                        style = MaterialTheme.typography.labelSmall,
                        modifier = Modifier.padding(horizontal = 7.dp, vertical = 2.dp)
                    )
                }
                // The reminder time is shown only when reminders are on and both the hour and the
                // minute are set.
                if (habit.reminderEnabled && habit.reminderHour != null && habit.reminderMinute != null) {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        Icon(SoltetiaIcons.Alarm, contentDescription = null, modifier = Modifier.size(13.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
                        // Locale.US keeps the digits ASCII whatever the device locale. For
                        // example, hour 7 and minute 5 render as "07:05".
                        Text(
                            text = String.format(java.util.Locale.US, "%02d:%02d", habit.reminderHour, habit.reminderMinute),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
            Spacer(modifier = Modifier.height(8.dp))
            // Title row + progress label
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = habit.title,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.weight(1f)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    if (isComplete) {
                        Icon(
                            SoltetiaIcons.Check,
                            contentDescription = null,
                            modifier = Modifier.size(16.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                    }
                    Text(
                        text = progressLabel,
                        color = if (isComplete) MaterialTheme.colorScheme.primary
                                else MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }

            Spacer(modifier = Modifier.height(10.dp))

            LinearProgressIndicator(
                progress = { progress },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(8.dp)
                    .clip(RoundedCornerShape(4.dp)),
                color = MaterialTheme.colorScheme.primary,
                trackColor = MaterialTheme.colorScheme.surfaceVariant
            )

            Spacer(modifier = Modifier.height(10.dp))

            // Consolidation + streak row
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Counts above HabitDomainEngine.CONSOLIDATION_GOAL_DAYS are shown as the goal
                // itself, so the label never goes past it.
                Text(
                    text = stringResource(
                        com.soltetia.app.R.string.consolidation_progress,
                        habit.consolidatedDaysCount.coerceAtMost(HabitDomainEngine.CONSOLIDATION_GOAL_DAYS)
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // Super streak: above 21 days the badge uses a custom color
                val isSuperStreak = habit.currentStreak > 21
                // The test is strictly greater than 21, so a streak of exactly 21 keeps the theme
                // colors. The fixed color is used for the text, and at 16% alpha for the badge
                // background.
                val streakColor = if (isSuperStreak) Color(0xFFEAB308) else MaterialTheme.colorScheme.primary
                val badgeBg = if (isSuperStreak) Color(0xFFEAB308).copy(alpha = 0.16f)
                              else MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.55f)

                // The large corner radius rounds the badge into a pill whatever its text length.
                Surface(
                    shape = RoundedCornerShape(999.dp),
                    color = badgeBg
                ) {
                    Text(
                        text = stringResource(com.soltetia.app.R.string.streak_label, habit.currentStreak),
                        color = streakColor,
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp)
                    )
                }
            }
        }
    }
}
