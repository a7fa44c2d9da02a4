/*
 * Renders a streak-protection card whose button asks MonetizationPolicy, at tap time, whether the
 * streak may be frozen. A Pro decision launches applyFreezeStreak on the supplied scope. Every
 * other decision instead sets the caller's showFreezePrompt state to true and leaves the follow-up
 * to that caller. The constructor captures the app state, container, scope, habit and date, so
 * Content needs no parameters.
 */
package com.soltetia.app.feature.habit_detail

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.soltetia.app.R
import com.soltetia.app.domain.AccessDecision
import com.soltetia.app.domain.Habit
import com.soltetia.app.domain.LocalAppState
import com.soltetia.app.domain.MonetizationPolicy
import com.soltetia.app.ui.components.SoltetiaIcons

import java.time.LocalDate

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The caller owns showFreezePrompt; this class only ever sets it to true and never resets it to
 * false.
 */
internal class StreakFreezeCardContent(
    private val appState: State<LocalAppState?>,
    private val container: com.soltetia.app.AppContainer,
    private val scope: CoroutineScope,
    private val habit: Habit,
    private val today: LocalDate,
    private val showFreezePrompt: MutableState<Boolean>,
) {
    /**
     * Title row, body text and button are stacked with 10dp gaps and left-aligned inside 16dp
     * padding.
     */
    @Composable
    fun Content() {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start
        ) {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Icons here pass a null contentDescription because the text beside each
                        // one already conveys the meaning to accessibility services.
                        Icon(
                            SoltetiaIcons.Snowflake,
                            contentDescription = null,
                            Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary
                        )
                        Text(
                            stringResource(R.string.streak_protection_title),
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                    }
                    Text(
                        stringResource(R.string.streak_protection_body),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                    // A null app state makes the tap a no-op. The policy gets the time from the
                    // container's timeProvider at the moment of the click rather than at
                    // composition, so the decision reflects when the user tapped.
                    OutlinedButton(
                        onClick = {
                            val state = appState.value ?: return@OutlinedButton
                            when (
                                val decision = MonetizationPolicy.evaluateFreezeStreak(
                                    state = state,
                                    nowEpochMs = container.timeProvider.nowEpochMs()
                                )
                            ) {
                                // Only AllowedPro applies the freeze directly. The launch is
                                // needed because applyFreezeStreak is a suspend function and
                                // onClick is not.
                                AccessDecision.AllowedPro -> scope.launch {
                                    // today is the date captured when this class was constructed,
                                    // not re-read at click time.
                                    applyFreezeStreak(container, habit, today)
                                }
                                is AccessDecision.RequiresRewardedAd -> showFreezePrompt.value = true
                                else -> showFreezePrompt.value = true
                            }
                        },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        Icon(SoltetiaIcons.Snowflake, contentDescription = null, Modifier.size(16.dp))
                        Text(stringResource(R.string.action_freeze_streak), modifier = Modifier.padding(start = 8.dp))
                    }
                }
    }
}
