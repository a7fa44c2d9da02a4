/*
 * Draws the reminder section of a habit detail card and turns taps into reminder changes. The
 * class writes straight into hour, minute, pending-enable and notice states that its caller owns,
 * so the caller sees each change when it recomposes. Turning the switch on first checks the
 * Android 13+ notification permission; if it is missing, the class sets the pending flag and
 * starts the caller's permission launcher instead of saving. Saves run as coroutines on the given
 * scope through setReminderEnabled and saveReminderTime, while test alarms and the exact-alarm
 * check go through HabitReminderScheduler.
 */
package com.soltetia.app.feature.habit_detail

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.Habit
import com.soltetia.app.feature.notifications.HabitReminderScheduler
import com.soltetia.app.ui.components.SoltetiaIcons
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Holds one habit snapshot plus its Android and coroutine dependencies, so the card is used by
 * calling the instance as a function; a new instance is needed to reflect a changed habit.
 */
internal class ReminderCardContent(
    private val currentHabit: Habit,
    private val context: Context,
    private val notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val scope: CoroutineScope,
    private val container: AppContainer,
    private val reminderHour: MutableIntState,
    private val reminderMinute: MutableIntState,
    private val pendingEnableReminder: MutableState<Boolean>,
    private val reminderNoticeRes: MutableState<Int?>,
) {
    /**
     * The card layout is driven by currentHabit.reminderEnabled rather than local state, so the
     * switch and time row change only after the caller passes in an updated habit.
     */
    @Composable
    operator fun invoke(
        cardScope: ColumnScope,
    ) {
        // The top row holds the title block and the switch; the time controls, exact-alarm link
        // and notice appear below it only while reminders are enabled.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            content = {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                    content = {
                        Row(
                            modifier = Modifier.weight(1f),
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically,
                            content = {
                                Icon(
                                    imageVector = SoltetiaIcons.Alarm,
                                    contentDescription = null,
                                    modifier = Modifier.size(20.dp),
                                    tint = MaterialTheme.colorScheme.primary,
                                )
                                Column(
                                    content = {
                                        Text(
                                            text = stringResource(R.string.reminder_card_title),
                                            fontWeight = FontWeight.Bold,
                                        )
                                        Text(
                                            text = stringResource(R.string.reminder_toggle_label),
                                            style = MaterialTheme.typography.bodySmall,
                                            color =
                                            MaterialTheme.colorScheme.onSurfaceVariant,
                                        )
                                    },
                                )
                            },
                        )
                        Switch(
                            checked = currentHabit.reminderEnabled,
                            onCheckedChange = { enabled ->
                                if (enabled) {
                                    // The permission check only applies when enabling; turning the
                                    // switch off skips it and goes straight to saving with enabled
                                    // set to false.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                        ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.POST_NOTIFICATIONS,
                                        ) != PackageManager.PERMISSION_GRANTED
                                    ) {
                                        // Set before the request is launched, so the flag is
                                        // already true when the permission result comes back; this
                                        // class only ever sets it to true.
                                        pendingEnableReminder.value = true
                                        notificationPermissionLauncher.launch(
                                            Manifest.permission.POST_NOTIFICATIONS,
                                        )
                                        // Nothing is saved on this path, so the habit stays
                                        // disabled and the switch stays off until an updated habit
                                        // is passed in.
                                        return@Switch
                                    }
                                }
                                scope.launch {
                                    // Runs on the supplied scope, so the save does not block the
                                    // click handler; the current hour and minute states are handed
                                    // over with the habit.
                                    setReminderEnabled(
                                        container = container,
                                        habit = currentHabit,
                                        enabled = enabled,
                                        reminderHour = reminderHour,
                                        reminderMinute = reminderMinute,
                                    )
                                }
                            },
                        )
                    },
                )
                if (currentHabit.reminderEnabled) {
                    // Locale.US keeps the digits ASCII whatever the device locale; for example
                    // hour 7 and minute 5 give "07:05".
                    val timeLabel = String.format(
                        Locale.US,
                        "%02d:%02d",
                        reminderHour.intValue,
                        reminderMinute.intValue,
                    )
                    // The time button takes the remaining width through weight(1f), and the test
                    // button sits at its natural size beside it.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        content = {
                            OutlinedButton(
                                onClick = {
                                    TimePickerDialog(
                                        context,
                                        { _, h, m ->
                                            reminderHour.intValue = h
                                            // Both states change before the save starts, so the
                                            // label shows the new time on the next recomposition
                                            // even while the save is still running; the final true
                                            // argument to the dialog asks for a 24-hour picker.
                                            reminderMinute.intValue = m
                                            scope.launch {
                                                // The picked h and m are passed directly, not
                                                // re-read from the state holders.
                                                saveReminderTime(
                                                    container = container,
                                                    habit = currentHabit,
                                                    hour = h,
                                                    minute = m,
                                                )
                                            }
                                        },
                                        reminderHour.intValue,
                                        reminderMinute.intValue,
                                        true,
                                    ).show()
                                },
                                modifier = Modifier.weight(1f),
                                content = {
                                    Text(text = timeLabel)
                                },
                            )
                            TextButton(
                                onClick = {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                        ContextCompat.checkSelfPermission(
                                            context,
                                            Manifest.permission.POST_NOTIFICATIONS,
                                        ) != PackageManager.PERMISSION_GRANTED
                                    ) {
                                        // Unlike the switch, this path leaves the pending flag
                                        // alone, so after the user grants permission they must tap
                                        // the test button again.
                                        notificationPermissionLauncher.launch(
                                            Manifest.permission.POST_NOTIFICATIONS,
                                        )
                                        // No test alarm is scheduled and no notice is set when
                                        // permission is missing.
                                        return@TextButton
                                    }
                                    HabitReminderScheduler.scheduleTestAlarmIn5Seconds(
                                        context,
                                        currentHabit,
                                    )
                                    reminderNoticeRes.value = R.string.reminder_test_scheduled
                                },
                                content = {
                                    Text(text = stringResource(R.string.reminder_test_btn))
                                },
                            )
                        },
                    )
                    // The SDK test comes second, so canScheduleExactAlarms runs on every
                    // recomposition whatever the version; the settings link shows only on Android
                    // 12 (S) and later when exact alarms are not allowed.
                    if (
                        !HabitReminderScheduler.canScheduleExactAlarms(context) &&
                        Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ) {
                        // This link only opens the system screen; whether exact alarms are allowed
                        // is checked again on the next recomposition, not when the user returns.
                        TextButton(
                            onClick = {
                                // Failures to open the settings screen are ignored.
                                try {
                                    // Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM exists only
                                    // from API 31, which the condition above guarantees.
                                    context.startActivity(
                                        Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM),
                                    )
                                } catch (_: Throwable) {
                                }
                            },
                            content = {
                                Text(text = stringResource(R.string.reminder_exact_alarm_btn))
                            },
                        )
                    }
                    // A notice set by the test button shows here until something sets the state
                    // back to null; it is inside the enabled branch, so it is hidden while
                    // reminders are off.
                    reminderNoticeRes.value?.let { noticeRes ->
                        Text(
                            text = stringResource(noticeRes),
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.primary,
                        )
                    }
                }
            },
        )
    }
}
