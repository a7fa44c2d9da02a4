/*
 * Compose screen that creates a habit, or edits one when `editHabitId` is given. In edit mode it
 * observes the habit from the repository and copies the first non-null value into local form state
 * once, guarded by `loaded`, so later emissions do not overwrite what the user typed. The form
 * covers desire, title, intensity (minutes, or a quantity with a unit), frequency (daily, a
 * weekday bitmask, or 1–6 times per week) and an optional reminder that asks for the notification
 * permission first where needed. Save turns the form into stored values (minutes times 60, a
 * clamped frequency value), calls `saveFromEditor` in a coroutine and then calls `onSaved`.
 */
package com.soltetia.app.feature.habit_editor

import android.Manifest
import android.app.TimePickerDialog
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.Habit
import com.soltetia.app.domain.IntensityType
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * A null `editHabitId` means a new habit. `onSaved` runs only after the repository call returns
 * normally, and `onBack` is wired to the top bar arrow.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun HabitEditorScreen(
    container: AppContainer,
    editHabitId: String? = null,
    onSaved: () -> Unit,
    onBack: () -> Unit
) {
    // Besides the title, this decides whether switching intensity type resets the typed value.
    val isEditing = editHabitId != null
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Both branches yield a `State<Habit?>`, so `by` works either way. In new mode it stays null,
    // and the loading effect returns at once.
    val existing by if (editHabitId != null) {
        container.repository.observeHabit(editHabitId).collectAsStateWithLifecycle(initialValue = null)
    } else {
        remember { mutableStateOf<Habit?>(null) }
    }
    // Keyed on `editHabitId`, so opening a different habit re-arms the one-time copy into the
    // form.
    var loaded by remember(editHabitId) { mutableStateOf(false) }

    var desire by remember { mutableStateOf("") }
    var title by remember { mutableStateOf("") }
    var intensityType by remember { mutableStateOf(IntensityType.TIME) }
    // Default of 120 minutes, the same value the TIME chip restores for a new habit.
    var intensityValue by remember { mutableStateOf("120") }
    // Held apart from `intensityValue`, so the unit survives toggling to TIME and back.
    var quantityUnit by remember { mutableStateOf("pages") }
    var frequencyType by remember { mutableStateOf(FrequencyType.DAILY) }
    // One bit per weekday, bit 0 = Monday; 0x7F selects all seven days.
    var specificDaysMask by remember { mutableIntStateOf(0x7F) }
    // Default 5. The chips and the save step both keep this in 1..6.
    var timesPerWeek by remember { mutableIntStateOf(5) }
    var reminderOn by remember { mutableStateOf(false) }
    // 08:00 is the fallback both here and when a stored habit has a null hour or minute.
    var reminderH by remember { mutableIntStateOf(8) }
    var reminderM by remember { mutableIntStateOf(0) }
    // While true, the save button is disabled so a second tap cannot start a parallel save.
    var saving by remember { mutableStateOf(false) }

    // Re-runs whenever `existing` changes, but only the first non-null value fills the form
    // because of the `loaded` check below.
    LaunchedEffect(existing) {
        val h = existing ?: return@LaunchedEffect
        if (loaded) return@LaunchedEffect
        loaded = true
        desire = h.desire
        title = h.title
        intensityType = h.intensityType
        // The stored value is minutes times 60, so it is divided back with integer division. For
        // example, 1800 gives "30", 90 gives "1", and 30 gives 0, which is raised to "1".
        intensityValue = if (h.intensityType == IntensityType.TIME) {
            (h.targetIntensity / 60).coerceAtLeast(1).toString()
        } else {
            h.targetIntensity.toString()
        }
        // For TIME habits the stored unit is ignored, so `quantityUnit` keeps its default and is
        // there if the user switches to QUANTITY.
        if (h.intensityType == IntensityType.QUANTITY) {
            quantityUnit = h.intensityUnit
        }
        frequencyType = h.frequencyType
        when (h.frequencyType) {
            // `coerceIn` clamps the numeric value, not individual bits: 0 becomes 1 (first day
            // only), and any value above 0x7F becomes 0x7F.
            FrequencyType.SPECIFIC_DAYS -> specificDaysMask = h.frequencyValue.coerceIn(1, 0x7F)
            // Out-of-range counts are clamped, for example 0 becomes 1 and 7 becomes 6.
            FrequencyType.TIMES_PER_WEEK -> timesPerWeek = h.frequencyValue.coerceIn(1, 6)
            // A daily habit starts the specific-days picker with every day selected if the user
            // switches to it.
            FrequencyType.DAILY -> specificDaysMask = 0x7F
        }
        reminderOn = h.reminderEnabled
        reminderH = h.reminderHour ?: 8
        reminderM = h.reminderMinute ?: 0
    }

    // On denial `reminderOn` stays false, so the switch snaps back off.
    val notifLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) reminderOn = true
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        if (isEditing) stringResource(R.string.editor_title_edit)
                        else stringResource(R.string.editor_title_new)
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                    }
                }
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                stringResource(R.string.pillar_desire_label),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            OutlinedTextField(
                value = desire,
                onValueChange = { desire = it },
                placeholder = { Text(stringResource(R.string.pillar_desire_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Text(
                stringResource(R.string.pillar_habit_label),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            OutlinedTextField(
                value = title,
                onValueChange = { title = it },
                placeholder = { Text(stringResource(R.string.pillar_habit_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )

            Text(
                stringResource(R.string.pillar_intensity_label),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            // For a new habit each chip also loads its own default value (120 or 20). When
            // editing, the typed number is kept as it is.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = intensityType == IntensityType.TIME,
                    onClick = {
                        intensityType = IntensityType.TIME
                        if (!isEditing) intensityValue = "120"
                    },
                    label = { Text(stringResource(R.string.intensity_time)) }
                )
                FilterChip(
                    selected = intensityType == IntensityType.QUANTITY,
                    onClick = {
                        intensityType = IntensityType.QUANTITY
                        if (!isEditing) intensityValue = "20"
                    },
                    label = { Text(stringResource(R.string.intensity_quantity)) }
                )
            }
            OutlinedTextField(
                value = intensityValue,
                onValueChange = { intensityValue = it.filter { ch -> ch.isDigit() } },
                label = {
                    Text(
                        if (intensityType == IntensityType.TIME) stringResource(R.string.target_minutes_label)
                        else stringResource(R.string.target_quantity_label)
                    )
                },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            // The unit field exists only for quantity targets. TIME always saves with the fixed
            // unit "min".
            if (intensityType == IntensityType.QUANTITY) {
                OutlinedTextField(
                    value = quantityUnit,
                    onValueChange = { quantityUnit = it },
                    label = { Text(stringResource(R.string.unit_label)) },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            Text(
                stringResource(R.string.pillar_frequency_label),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            // Switching frequency type keeps `specificDaysMask` and `timesPerWeek`, so switching
            // back restores the earlier choice.
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(
                    selected = frequencyType == FrequencyType.DAILY,
                    onClick = { frequencyType = FrequencyType.DAILY },
                    label = { Text(stringResource(R.string.freq_daily)) }
                )
                FilterChip(
                    selected = frequencyType == FrequencyType.SPECIFIC_DAYS,
                    onClick = { frequencyType = FrequencyType.SPECIFIC_DAYS },
                    label = { Text(stringResource(R.string.freq_specific_days)) }
                )
                FilterChip(
                    selected = frequencyType == FrequencyType.TIMES_PER_WEEK,
                    onClick = { frequencyType = FrequencyType.TIMES_PER_WEEK },
                    label = { Text(stringResource(R.string.freq_times_per_week)) }
                )
            }
            if (frequencyType == FrequencyType.SPECIFIC_DAYS) {
                // A label's list index is its bit position in the mask.
                val labels = listOf("L", "M", "X", "J", "V", "S", "D")
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    labels.forEachIndexed { index, label ->
                        val bit = 1 shl index
                        FilterChip(
                            selected = (specificDaysMask and bit) != 0,
                            onClick = {
                                // At least one day must stay selected.
                                val next = specificDaysMask xor bit
                                if (next != 0) specificDaysMask = next
                            },
                            label = { Text(label) }
                        )
                    }
                }
            } else if (frequencyType == FrequencyType.TIMES_PER_WEEK) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Offers the same 1..6 range that loading and saving clamp to.
                    for (n in 1..6) {
                        FilterChip(
                            selected = timesPerWeek == n,
                            onClick = { timesPerWeek = n },
                            label = { Text(n.toString()) }
                        )
                    }
                }
            }

            Text(
                text = stringResource(R.string.reminder_section_title),
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.Bold
            )
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Text(text = stringResource(R.string.reminder_toggle_label), style = MaterialTheme.typography.bodyMedium)
                Switch(
                    checked = reminderOn,
                    onCheckedChange = { on ->
                        if (on) {
                            // A runtime grant is needed only on Android 13 (TIRAMISU) and later,
                            // and only when it is not already held. Older versions turn the
                            // reminder on directly.
                            val need = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.POST_NOTIFICATIONS
                                ) != PackageManager.PERMISSION_GRANTED
                            if (need) {
                                // The switch is not set here. The launcher callback turns it on
                                // only if the grant succeeds.
                                notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                            } else {
                                reminderOn = true
                            }
                        } else {
                            reminderOn = false
                        }
                    }
                )
            }
            if (reminderOn) {
                // `Locale.US` keeps ASCII digits whatever the device locale, so 8 and 5 render as
                // "08:05".
                val text = String.format(Locale.US, "%02d:%02d", reminderH, reminderM)
                OutlinedButton(
                    onClick = {
                        TimePickerDialog(
                            context,
                            { _, hour, minute ->
                                reminderH = hour
                                reminderM = minute
                            },
                            reminderH,
                            reminderM,
                            true
                        ).show()
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("${stringResource(R.string.reminder_time_label)}: $text")
                }
            }

            Spacer(modifier = Modifier.height(8.dp))
            Button(
                onClick = {
                    val raw = intensityValue.toIntOrNull() ?: return@Button
                    val target = if (intensityType == IntensityType.TIME) raw.coerceAtLeast(1) * 60 else raw.coerceAtLeast(1)
                    val unit = if (intensityType == IntensityType.TIME) "min" else quantityUnit.ifBlank { "units" }
                    val freqValue = when (frequencyType) {
                        // DAILY always stores the full mask, whatever `specificDaysMask` currently
                        // holds.
                        FrequencyType.DAILY -> 0x7F
                        FrequencyType.SPECIFIC_DAYS -> specificDaysMask.coerceIn(1, 0x7F)
                        FrequencyType.TIMES_PER_WEEK -> timesPerWeek.coerceIn(1, 6)
                    }
                    saving = true
                    scope.launch {
                        try {
                            container.repository.saveFromEditor(
                                id = editHabitId,
                                desire = desire,
                                title = title,
                                intensityType = intensityType,
                                targetIntensity = target,
                                intensityUnit = unit,
                                frequencyType = frequencyType,
                                frequencyValue = freqValue,
                                reminderEnabled = reminderOn,
                                reminderHour = if (reminderOn) reminderH else null,
                                reminderMinute = if (reminderOn) reminderM else null
                            )
                            // If `saveFromEditor` throws, `onSaved` is skipped and the exception
                            // propagates out of the coroutine, but the `finally` block still
                            // re-enables the button.
                            onSaved()
                        } finally {
                            saving = false
                        }
                    }
                },
                enabled = !saving && desire.isNotBlank() && title.isNotBlank(),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.save_habit))
            }
        }
    }
}
