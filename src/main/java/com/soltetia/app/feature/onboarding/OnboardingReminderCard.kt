package com.soltetia.app.feature.onboarding

import android.Manifest
import android.app.TimePickerDialog
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.soltetia.app.R
import com.soltetia.app.ui.components.SoltetiaIcons
import java.util.Locale

/**
 * Reminder opt-in for the first habit: a switch that asks for the notification permission where
 * needed, and a 24-hour time picker. Nothing is stored until the habit is saved.
 */
@Composable
internal fun OnboardingReminderCard(
    context: Context,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    reminderEnabled: MutableState<Boolean>,
    reminderHour: MutableIntState,
    reminderMinute: MutableIntState,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(
                imageVector = SoltetiaIcons.Alarm,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.primary,
            )
            Column(modifier = Modifier.weight(1f)) {
                Text(text = stringResource(R.string.reminder_card_title), fontWeight = FontWeight.Bold)
                Text(
                    text = stringResource(R.string.reminder_toggle_label),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            Switch(
                checked = reminderEnabled.value,
                onCheckedChange = { on ->
                    // The permission exists only from Android 13; the launcher's result turns the
                    // switch on when it is granted.
                    val need = on && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                        ContextCompat.checkSelfPermission(
                            context,
                            Manifest.permission.POST_NOTIFICATIONS,
                        ) != PackageManager.PERMISSION_GRANTED
                    if (need) {
                        launcher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        reminderEnabled.value = on
                    }
                },
            )
        }
        if (reminderEnabled.value) {
            val text = String.format(Locale.US, "%02d:%02d", reminderHour.intValue, reminderMinute.intValue)
            OutlinedButton(
                onClick = {
                    TimePickerDialog(
                        context,
                        { _, hour, minute ->
                            reminderHour.intValue = hour
                            reminderMinute.intValue = minute
                        },
                        reminderHour.intValue,
                        reminderMinute.intValue,
                        true,
                    ).show()
                },
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("${stringResource(R.string.reminder_time_label)}: $text")
            }
        }
    }
}
