/*
 * Renders the daily achievement card on a habit's detail screen. The card has a header with a
 * tappable amount badge, an optional timer summary and a drag-to-fill progress bar. Below those
 * come a sync status line and buttons for the timer and stats. Every dependency and every piece of
 * mutable state arrives through the constructor, and invoke reads and writes them during
 * composition and in click handlers. Dragging only moves previewDisplay, while releasing hands the
 * final value to commitDisplayAchievement. Tapping stats asks MonetizationPolicy whether to open
 * stats, raise an ad prompt flag or open the paywall.
 */
package com.soltetia.app.feature.habit_detail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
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
import com.soltetia.app.ui.components.SlideToFillProgressBar

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope

/**
 * Holds the card's inputs as fields so that invoke needs no other arguments. The MutableState
 * fields belong to whoever constructs this class. Writes made here, such as setting
 * showManualDialog or showStatsAdPrompt to true, are only ever raised in this class and are never
 * reset or read back here.
 */
internal class HabitDetailColumnContent(
    private val isTimeHabit: Boolean,
    private val timerMinutesToday: Int,
    private val maxDisplay: Int,
    private val displayUnit: String,
    private val previewDisplay: MutableIntState,
    private val appState: State<LocalAppState?>,
    private val isPastDay: Boolean,
    private val container: AppContainer,
    private val today: LocalDate,
    private val loggedDisplay: Int,
    private val scope: CoroutineScope,
    private val currentHabit: Habit,
    private val targetDate: LocalDate,
    private val unlockSource: UnlockSource,
    private val onOpenTimer: () -> Unit,
    private val onOpenStats: () -> Unit,
    private val onOpenPaywall: () -> Unit,
    private val showManualDialog: MutableState<Boolean>,
    private val pendingFirstLogValue: MutableState<Int?>,
    private val syncStatusRes: MutableState<Int?>,
    private val celebrationKey: MutableIntState,
    private val showStatsAdPrompt: MutableState<Boolean>,
) {

    /**
     * As an operator, invoke lets an instance be called like a composable function inside a
     * column.
     */
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        // The inner Column adds 16dp padding and puts 12dp between each child.
        Column(
            
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // On past days the title includes targetDate in LocalDate's ISO year-month-day
                // form, and today's title carries no date.
                Text(
                    text = if (isPastDay) {
                        stringResource(
                            R.string.detail_daily_achievement_date_title,
                            targetDate.toString(),
                        )
                    } else {
                        stringResource(R.string.detail_daily_achievement_title)
                    },
                    style = MaterialTheme.typography.titleMedium,
                )
                // A 999dp corner radius exceeds half the height of any small badge, so the shape
                // renders as a pill. Tapping it only sets showManualDialog to true.
                Surface(
                    modifier = Modifier.clickable { showManualDialog.value = true },
                    shape = RoundedCornerShape(999.dp),
                    color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    // The badge is given the preview state rather than loggedDisplay, so its
                    // number changes during a drag along with the bar.
                    DisplayBadge(maxDisplay, displayUnit, previewDisplay)
                }
            }
            // The timer line appears only for time habits with more than zero minutes logged
            // today, so zero or negative minutes hide it.
            if (isTimeHabit && timerMinutesToday > 0) {
                Text(
                    text = stringResource(R.string.detail_timer_logged, timerMinutesToday),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // The bar reads the preview value rather than loggedDisplay, so it follows the drag
            // before anything is saved. onValuePreview only moves the preview, and only
            // onValueCommit passes the final value v on to be stored.
            SlideToFillProgressBar(
                value = previewDisplay.intValue,
                maxValue = maxDisplay,
                unitLabel = displayUnit,
                completedLabel = stringResource(R.string.goal_completed_badge),
                dragHint = stringResource(R.string.slide_to_complete_hint),
                onValuePreview = { v -> previewDisplay.intValue = v },
                onValueCommit = { v ->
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
                        currentHabit = currentHabit,
                        targetDate = targetDate,
                        unlockSource = unlockSource,
                        syncStatusRes = syncStatusRes,
                        celebrationKey = celebrationKey,
                        v = v,
                    )
                },
            )
            // The status text is shown only while syncStatusRes holds a string resource id, and a
            // null value removes the line.
            syncStatusRes.value?.let { statusRes ->
                Text(
                    text = stringResource(statusRes),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.primary,
                    fontWeight = FontWeight.Medium,
                )
            }
            // The timer button appears only for time habits viewed on a non-past day.
            if (isTimeHabit && !isPastDay) {
                Button(onClick = onOpenTimer, modifier = Modifier.fillMaxWidth()) {
                    OpenTimerButtonLabel()
                }
            }
            OutlinedButton(
                onClick = {
                    // Without a loaded app state the stats screen opens directly.
                    val state = appState.value ?: run {
                        onOpenStats()
                        return@OutlinedButton
                    }
                    when (val decision =
                        MonetizationPolicy.evaluateViewStats(state, container.timeProvider.nowEpochMs())) {
                        // The decision is computed at tap time from the current epoch
                        // milliseconds, so each tap re-evaluates access. All three allowed
                        // outcomes open stats, and the data in the AllowedWithCredit case is not
                        // used here.
                        AccessDecision.AllowedPro,
                        AccessDecision.AllowedFree,
                        is AccessDecision.AllowedWithCredit,
                        -> onOpenStats()
                        is AccessDecision.RequiresRewardedAd ->
                            showStatsAdPrompt.value = true
                        // A rewarded-ad requirement does not open stats here. It only raises
                        // showStatsAdPrompt, while a required subscription routes straight to the
                        // paywall.
                        AccessDecision.RequiresProSubscription -> onOpenPaywall()
                    }
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                OpenStatsButtonLabel()
            }
        }
    }
}
