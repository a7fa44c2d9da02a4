/*
 * Draws four habit-progress views on Compose canvases: a 7 by 3 grid of the 21 days from a start
 * date, a horizontally scrolling year heatmap of week columns and day rows, and bar charts for
 * weekday averages and weekly completion. The two day views index logs by date and color each cell
 * with palette.colorForLevel from the log's intensity level and frozen status, so a date with no
 * log is drawn as level 0. The two bar charts scale a ratio against a fixed ceiling and put one
 * text label per bar in a Row under the canvas. All colors come from the LocalSoltetiaPalette
 * composition local, and nothing else is shared between the functions.
 */
package com.soltetia.app.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.soltetia.app.domain.DailyLogStatus
import com.soltetia.app.domain.HabitDailyLog
import com.soltetia.app.domain.WeekdayAverage
import com.soltetia.app.domain.WeeklyTrendBar
import com.soltetia.app.ui.theme.LocalSoltetiaPalette
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlin.math.min

@Composable
fun Consolidation21DaysGrid(
    startedOn: LocalDate,
    logs: List<HabitDailyLog>,
    modifier: Modifier = Modifier
) {
    // associateBy keeps the last log in the list for each date, so if a date appears more than
    // once, only the later entry is drawn.
    val logByDate = logs.associateBy { it.logDate }
    val palette = LocalSoltetiaPalette.current
    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(modifier = Modifier.fillMaxWidth().height(148.dp)) {
            val columns = 7
            val rows = 3
            val padding = 8.dp.toPx()
            val cellWidth = (size.width - padding * (columns - 1)) / columns
            val cellHeight = (size.height - padding * (rows - 1)) / rows
            // Cells are square and sized to whichever axis is tighter. For example, on the 148dp
            // height with 8dp gaps, (148 - 16) / 3 gives 44dp cells on a wide screen, and startX
            // then centers the narrower grid horizontally.
            val cellSize = min(cellWidth, cellHeight)
            val gridWidth = cellSize * columns + padding * (columns - 1)
            val startX = (size.width - gridWidth) / 2f
            val startY = 0f
            var day = 0
            // Day n goes to row n / 7 and column n % 7, so day 10 lands at row 1, column 3.
            // Columns count days from startedOn, not weekdays.
            while (day < 21) {
                val row = day / columns
                val col = day % columns
                val x = startX + col * (cellSize + padding)
                val y = startY + row * (cellSize + padding)
                val date = startedOn.plusDays(day.toLong())
                val log = logByDate[date]
                // A missing log gives level 0 and is not frozen, so untracked days get the
                // palette's base color.
                val fill = palette.colorForLevel(log?.intensityLevel ?: 0, log?.status == DailyLogStatus.FROZEN)
                drawRoundRect(
                    color = fill,
                    topLeft = Offset(x, y),
                    size = Size(cellSize, cellSize),
                    cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx())
                )
                // A frozen day gets a 1.5dp outline drawn over its fill, so it is marked twice: by
                // its color and by its border.
                if (log?.status == DailyLogStatus.FROZEN) {
                    drawRoundRect(
                        color = palette.frozenBorder,
                        topLeft = Offset(x, y),
                        size = Size(cellSize, cellSize),
                        cornerRadius = CornerRadius(6.dp.toPx(), 6.dp.toPx()),
                        style = Stroke(width = 1.5.dp.toPx())
                    )
                }
                day += 1
            }
        }
    }
}

@Composable
fun GitHubYearHeatmap(
    startedOn: LocalDate,
    today: LocalDate,
    logs: List<HabitDailyLog>,
    modifier: Modifier = Modifier
) {
    val logByDate = logs.associateBy { it.logDate }
    val palette = LocalSoltetiaPalette.current
    val endDate = today
    // Going back 51 weeks and snapping to that week's Monday puts a Monday at the top of column 0.
    // For a Wednesday today, the start is the Monday two days before the date 51 weeks back.
    val startDate = endDate.minusWeeks(51).with(DayOfWeek.MONDAY)
    // The count is inclusive of both ends. Continuing the Wednesday example, 51 * 7 + 2 days apart
    // plus 1 gives 360 days, and (360 + 6) / 7 rounds that up to 52 weeks.
    val totalDays = (ChronoUnit.DAYS.between(startDate, endDate).toInt() + 1)
    val weeks = ((totalDays + 6) / 7).coerceAtLeast(52)
    // Starting the scroll position at Int.MAX_VALUE makes the view open at its right end, where
    // the most recent weeks are.
    val scrollState = rememberScrollState(Int.MAX_VALUE)
    val cellSize = 12.dp
    val cellGap = 3.dp
    val totalWidth = (cellSize + cellGap) * weeks
    // Adding 20 days makes an inclusive 21-day window from startedOn, matching the 21 cells of
    // Consolidation21DaysGrid.
    val consolidationEnd = startedOn.plusDays(20)

    Box(
        modifier = modifier
            .fillMaxWidth()
            .horizontalScroll(scrollState)
            .padding(vertical = 4.dp)
    ) {
        Canvas(
            modifier = Modifier
                .width(totalWidth)
                .height((cellSize + cellGap) * 7)
        ) {
            val cellPx = cellSize.toPx()
            val gapPx = cellGap.toPx()
            val radius = CornerRadius(2.5.dp.toPx(), 2.5.dp.toPx())
            for (week in 0 until weeks) {
                for (dayInWeek in 0 until 7) {
                    val index = week * 7 + dayInWeek
                    val date = startDate.plusDays(index.toLong())
                    // Dates after today end the current week column early, so the last column is
                    // only filled through today.
                    if (date.isAfter(endDate)) break
                    val log = logByDate[date]
                    val fill = palette.colorForLevel(log?.intensityLevel ?: 0, log?.status == DailyLogStatus.FROZEN)
                    // The week index sets the x position and the weekday sets the y position, so
                    // rows run Monday at the top to Sunday at the bottom.
                    val left = week * (cellPx + gapPx)
                    val top = dayInWeek * (cellPx + gapPx)
                    drawRoundRect(
                        color = fill,
                        topLeft = Offset(left, top),
                        size = Size(cellPx, cellPx),
                        cornerRadius = radius
                    )
                    // Outline the first 21 days after the habit was started
                    if (!date.isBefore(startedOn) && !date.isAfter(consolidationEnd)) {
                        drawRoundRect(
                            color = palette.goldConsolidation,
                            topLeft = Offset(left, top),
                            size = Size(cellPx, cellPx),
                            cornerRadius = radius,
                            style = Stroke(width = 1.dp.toPx())
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun WeekdayBarChart(
    averages: List<WeekdayAverage>,
    modifier: Modifier = Modifier
) {
    val palette = LocalSoltetiaPalette.current
    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(modifier = Modifier.fillMaxWidth().height(110.dp)) {
            // Returning early on an empty list avoids dividing by a zero count when computing bar
            // widths.
            if (averages.isEmpty()) return@Canvas
            val count = averages.size
            val padding = 10.dp.toPx()
            val barWidth = (size.width - padding * (count - 1)) / count
            averages.forEachIndexed { index, item ->
                val ratio = (item.averageRatio.coerceIn(0f, 1.2f) / 1.2f)
                // Ratios are clamped to 0 to 1.2 and then scaled, so 1.2 fills the full height and
                // 0.6 fills half. The 4dp minimum keeps zero-average days visible.
                val barHeight = (size.height * ratio).coerceAtLeast(4.dp.toPx())
                val left = index * (barWidth + padding)
                val top = size.height - barHeight
                // Averages at or above 0.95 are drawn with the stronger heat4 color.
                drawRoundRect(
                    color = if (item.averageRatio >= 0.95f) palette.heat4 else palette.heat3,
                    topLeft = Offset(left, top),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Each label is the locale's short weekday name cut to three characters. Labels are
            // spread with SpaceBetween rather than placed at each bar's computed x position.
            averages.forEach { item ->
                Text(
                    text = item.dayOfWeek.getDisplayName(java.time.format.TextStyle.SHORT, java.util.Locale.getDefault()).take(3),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}

@Composable
fun WeeklyTrendChart(
    bars: List<WeeklyTrendBar>,
    modifier: Modifier = Modifier
) {
    val palette = LocalSoltetiaPalette.current
    Column(modifier = modifier.fillMaxWidth()) {
        Canvas(modifier = Modifier.fillMaxWidth().height(120.dp)) {
            if (bars.isEmpty()) return@Canvas
            val count = bars.size
            val padding = 8.dp.toPx()
            val barWidth = (size.width - padding * (count - 1)) / count
            // Target line at a completion ratio of 1.0 on a 1.25 scale
            val targetY = size.height * (1f - 0.8f)
            // The target line is drawn before the bars, so any bar reaching it paints over the
            // line.
            drawLine(
                color = Color(0xFF9CA3AF),
                start = Offset(0f, targetY),
                end = Offset(size.width, targetY),
                strokeWidth = 1.dp.toPx()
            )
            bars.forEachIndexed { index, bar ->
                val ratio = (bar.completionRatio.coerceIn(0f, 1.25f) / 1.25f)
                // Completion is clamped to 0 to 1.25 and then scaled, so 0.5 fills 0.4 of the
                // height and anything above 1.25 is capped at full height. Bars are at least 4dp
                // tall.
                val barHeight = (size.height * ratio).coerceAtLeast(4.dp.toPx())
                val left = index * (barWidth + padding)
                val top = size.height - barHeight
                // Weeks that meet or exceed a ratio of 1 use heat4, and the rest use heat2.
                drawRoundRect(
                    color = if (bar.completionRatio >= 1f) palette.heat4 else palette.heat2,
                    topLeft = Offset(left, top),
                    size = Size(barWidth, barHeight),
                    cornerRadius = CornerRadius(4.dp.toPx(), 4.dp.toPx())
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // One weekLabel is drawn per bar, in the same order as the bars list.
            bars.forEach { bar ->
                Text(
                    text = bar.weekLabel,
                    style = MaterialTheme.typography.labelSmall,
                    fontWeight = FontWeight.Medium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
