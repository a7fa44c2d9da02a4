/*
 * Turns a daily amount picked on the habit detail screen into a stored log.
 * commitDisplayAchievement decides whether today's first log must wait for a rewarded ad. If so,
 * it parks the amount in pendingFirstLogValue and reverts the preview; otherwise it hands off to
 * saveDisplayAchievement, which writes in a coroutine and then updates syncStatusRes and
 * celebrationKey. The screen calls saveDisplayAchievement directly once the ad reward is earned.
 * DisplayBadge renders the same previewDisplay that the commit path resets.
 */
package com.soltetia.app.feature.habit_detail

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.AccessDecision
import com.soltetia.app.domain.Habit
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.MonetizationPolicy
import com.soltetia.app.domain.UnlockSource

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Pill text of the daily amount, following the preview so it moves with the drag.
 */
@Composable
internal fun DisplayBadge(maxDisplay: Int, displayUnit: String, previewDisplay: MutableIntState) {
    // Reads intValue during composition, so every drag step recomposes the pill, for example to 12
    // / 30 min.
    Text(
        text = "${previewDisplay.intValue} / $maxDisplay $displayUnit",
        modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelLarge,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
internal fun OpenTimerButtonLabel() {
    Text(text = stringResource(R.string.action_start_timer))
}

@Composable
internal fun OpenStatsButtonLabel() {
    Text(text = stringResource(R.string.action_stats))
}

/**
 * Commits a display amount for the target date. The first log of today without Pro and without
 * today's first-log ad is held in pendingFirstLogValue for the screen's ad prompt, and the preview
 * falls back to what is stored; everything else is saved at once.
 */
internal fun commitDisplayAchievement(
    isPastDay: Boolean,
    container: AppContainer,
    today: LocalDate,
    loggedDisplayAmount: Int,
    appState: State<LocalAppState?>,
    previewDisplay: MutableIntState,
    pendingFirstLogValue: MutableState<Int?>,
    isTimeHabit: Boolean,
    maxDisplay: Int,
    scope: CoroutineScope,
    currentHabit: Habit,
    targetDate: LocalDate,
    unlockSource: UnlockSource,
    syncStatusRes: MutableState<Int?>,
    celebrationKey: MutableIntState,
    v: Int,
) {
    // Only today and later dates go through the first-log check; past days are saved straight away
    // with the unlockSource the caller worked out.
    if (!isPastDay) {
        // Without a loaded state the gate cannot be decided, so nothing is saved.
        val state = appState.value ?: run {
            previewDisplay.intValue = loggedDisplayAmount
            return
        }
        // The watched flag is looked up by the ISO text of today, the same key the screen marks
        // after an earned ad.
        val decision = MonetizationPolicy.evaluateFirstDailyLog(
            alreadyWatchedToday = container.adMobManager.hasWatchedFirstDailyLogAdToday(today.toString()),
            state = state,
            nowEpochMs = container.timeProvider.nowEpochMs(),
        )
        // Any other decision falls through to the save below.
        if (decision is AccessDecision.RequiresRewardedAd) {
            pendingFirstLogValue.value = v
            previewDisplay.intValue = loggedDisplayAmount
            return
        }
    }
    saveDisplayAchievement(
        container = container,
        scope = scope,
        currentHabit = currentHabit,
        targetDate = targetDate,
        unlockSource = unlockSource,
        isTimeHabit = isTimeHabit,
        maxDisplay = maxDisplay,
        syncStatusRes = syncStatusRes,
        celebrationKey = celebrationKey,
        v = v,
    )
}

/**
 * Stores a display amount (TIME habits show minutes and store seconds), then shows whether it
 * reached the server and celebrates a reached goal.
 */
internal fun saveDisplayAchievement(
    container: AppContainer,
    scope: CoroutineScope,
    currentHabit: Habit,
    targetDate: LocalDate,
    unlockSource: UnlockSource,
    isTimeHabit: Boolean,
    maxDisplay: Int,
    syncStatusRes: MutableState<Int?>,
    celebrationKey: MutableIntState,
    v: Int,
) {
    scope.launch {
        // The unit conversion happens only here: a TIME habit entry of 25 minutes is stored as
        // 1500 seconds, and other habits store v unchanged.
        val stored = if (isTimeHabit) v * 60 else v
        val synced = container.repository.logDailyIntensity(currentHabit.id, targetDate, stored, unlockSource)
        // The Boolean from logDailyIntensity says whether the write was synced, and it only picks
        // which status string the screen shows.
        syncStatusRes.value = if (synced) R.string.detail_saved_synced else R.string.detail_saved_offline
        // Compared in display units: with maxDisplay 30, a v of 30 or more bumps the key, and
        // every bump retriggers the confetti keyed on it, even when the goal was already reached
        // earlier.
        if (v >= maxDisplay) celebrationKey.intValue += 1
    }
}

/**
 * The Pro-quota freeze of today; the repository spends one of the month's freezes.
 */
internal suspend fun applyFreezeStreak(container: AppContainer, habit: Habit, today: LocalDate) {
    // A suspend call, so callers need a coroutine; unlike the rewarded-ad freeze on the screen, it
    // passes no reward nonce.
    container.repository.freezeStreak(habit.id, today, "PRO_QUOTA", null)
}
