/*
 * Shows the statistics of one habit. It observes the habit and all of its logs and reduces them to
 * a summary with HabitDomainEngine.buildStatsSummary. The summary is recomputed only when the
 * habit, the logs or the captured date change. It fills four cards: totals, the weekday chart, the
 * eight-week trend, and a consolidation view. The consolidation view shows either the full year or
 * the first 21 days, as the summary decides. Nothing below the top bar is drawn until the habit
 * has loaded.
 */
package com.soltetia.app.feature.stats

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.HabitDomainEngine
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.ui.components.Consolidation21DaysGrid
import com.soltetia.app.ui.components.GitHubYearHeatmap
import com.soltetia.app.ui.components.WeekdayBarChart
import com.soltetia.app.ui.components.WeeklyTrendChart

/**
 * Stats of one habit, computed from all its logs by HabitDomainEngine.buildStatsSummary. The
 * access gate (Pro or rewarded ad) sits in the detail screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HabitStatsScreen(
    habitId: String,
    container: AppContainer,
    onBack: () -> Unit,
) {
    // Today is read once, when the screen first composes, and not again. If the screen stays open
    // past midnight, the stats keep the old date until it is composed anew.
    val today = remember { container.timeProvider.todayLocalDate() }
    // The habit starts as null and the logs start as an empty list. The empty list lets the
    // summary be built as soon as the habit arrives, even before any log has loaded.
    val habit by container.repository.observeHabit(habitId).collectAsStateWithLifecycle(initialValue = null)
    val logs by container.repository.observeLogsForHabit(habitId).collectAsStateWithLifecycle(initialValue = emptyList())

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(text = stringResource(R.string.stats_title)) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        val h = habit ?: return@Scaffold
        // The summary is keyed on the habit, the logs and the date, so a new log emission rebuilds
        // it. Recompositions with the same values reuse the cached summary.
        val summary = remember(h, logs, today) { HabitDomainEngine.buildStatsSummary(h, logs, today) }
        // TIME habits store seconds; totals are shown in minutes.
        val totalLabel = if (h.intensityType == IntensityType.TIME) {
            "${summary.totalIntensityAccumulated / 60} min"
        } else {
            "${summary.totalIntensityAccumulated} ${h.intensityUnit}"
        }
        // The column scrolls because the four cards and the heatmap can be taller than the screen.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(text = h.title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            StatsCard {
                StatRow(stringResource(R.string.stats_total_invested), totalLabel)
                // The summary supplies this as a whole number ready to print; no rounding happens
                // here.
                StatRow(stringResource(R.string.stats_adherence_30d), "${summary.adherence30DaysPercent}%")
                // The frozen-days count reuses the text of the frozen status as its label.
                StatRow(stringResource(R.string.status_frozen), summary.frozenDaysCount.toString())
                Text(
                    text = stringResource(R.string.consolidation_progress, summary.consolidationDaysCompleted),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            StatsCard {
                SectionTitle(stringResource(R.string.stats_weekday_title))
                WeekdayBarChart(averages = summary.weekdayAverages)
            }
            StatsCard {
                SectionTitle(stringResource(R.string.stats_weekly_trend))
                WeeklyTrendChart(bars = summary.weeklyTrend8Weeks)
            }
            StatsCard {
                SectionTitle(stringResource(R.string.consolidation_title))
                // The year map opens once the habit is consolidated; before that the 21 days
                // from the start are shown.
                if (summary.is365MapUnlocked) {
                    // The heatmap gets the raw logs and the start date, not the summary, so it
                    // builds its own day cells from today back toward the start date.
                    GitHubYearHeatmap(startedOn = h.startedOn, today = today, logs = logs)
                } else {
                    Consolidation21DaysGrid(startedOn = h.startedOn, logs = logs)
                }
            }
        }
    }
}

/**
 * A rounded, outlined card on the surface color. All four stats blocks share it, so their look can
 * be changed in one place.
 */
@Composable
private fun StatsCard(content: @Composable ColumnScope.() -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = content,
        )
    }
}

@Composable
private fun SectionTitle(text: String) {
    Text(text = text, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
}

/**
 * The label sits at the left and the bold value at the right. SpaceBetween pushes them to opposite
 * edges of the row.
 */
@Composable
private fun StatRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(text = value, fontWeight = FontWeight.Bold)
    }
}
