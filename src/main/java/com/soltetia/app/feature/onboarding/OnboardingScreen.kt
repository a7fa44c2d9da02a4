/*
 * Keeps every onboarding field in remembered Compose state inside OnboardingScreen and passes
 * those holders to OnboardingStepContent, which can edit them in place while AnimatedContent swaps
 * the visible step. A bottom row moves currentStep between 0 and 2. Continue from step 1 and
 * Finish both require goalReady, and Back, Skip and Finish are disabled while saving is true. Skip
 * and Finish both run in the screen's coroutine scope. Finish first converts the typed target and
 * unit, then hands the state holders to saveOnboardingHabit, which creates the habit, marks
 * onboarding complete, clears saving and calls onFinished, in that order.
 */
package com.soltetia.app.feature.onboarding

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.domain.FrequencyType
import com.soltetia.app.domain.IntensityType
import kotlinx.coroutines.launch

/**
 * First-run flow in three steps (intro and theme, goal, preview and reminder). Finishing saves the
 * habit and marks onboarding done; skipping only marks it done.
 */
@Composable
fun OnboardingScreen(
    container: AppContainer,
    onFinished: () -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null until the repository's flow emits, so the first frames fall back to the CLASSIC theme.
    val appState by container.repository.observeAppState().collectAsStateWithLifecycle(initialValue = null)
    val activeTheme = appState?.themeStyle ?: AppThemeStyle.CLASSIC

    // Only the Back and Continue buttons change this. Back appears only when step > 0 and Continue
    // only when step < 2, so the index stays within 0..2.
    val currentStep = remember { mutableIntStateOf(0) }
    val desire = remember { mutableStateOf("") }
    val title = remember { mutableStateOf("") }
    val intensityType = remember { mutableStateOf(IntensityType.TIME) }
    // Kept as text so the field can hold partial or invalid input. It is parsed only for goalReady
    // and on Finish.
    val targetValueText = remember { mutableStateOf("30") }
    val quantityUnit = remember { mutableStateOf("") }
    val reminderEnabled = remember { mutableStateOf(false) }
    // The default reminder time is 8:00. Hour and minute are saved only if reminderEnabled is true
    // when Finish runs.
    val reminderHour = remember { mutableIntStateOf(8) }
    val reminderMinute = remember { mutableIntStateOf(0) }
    // Set to true before each repository write and reset after it. While true, it disables Back,
    // Skip and Finish, so a repeated tap cannot start a second save.
    val saving = remember { mutableStateOf(false) }
    // A denied request leaves the reminder off.
    val notificationPermissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) reminderEnabled.value = true
        }

    // Built during composition because stringResource is composable. The list is recreated on
    // every recomposition and handed to the step content.
    val presets = listOf(
        OnboardingPreset(
            stringResource(R.string.onboarding_preset_1_desire),
            stringResource(R.string.onboarding_preset_1_habit),
            IntensityType.TIME, 30, "",
        ),
        OnboardingPreset(
            stringResource(R.string.onboarding_preset_2_desire),
            stringResource(R.string.onboarding_preset_2_habit),
            IntensityType.QUANTITY, 20, "pages",
        ),
        OnboardingPreset(
            stringResource(R.string.onboarding_preset_3_desire),
            stringResource(R.string.onboarding_preset_3_habit),
            IntensityType.TIME, 10, "",
        ),
        OnboardingPreset(
            stringResource(R.string.onboarding_preset_4_desire),
            stringResource(R.string.onboarding_preset_4_habit),
            IntensityType.QUANTITY, 8, "glasses",
        ),
    )

    // The click lambdas below capture this value, so Continue and Back compute the new index from
    // the step shown when the row was composed.
    val step = currentStep.intValue
    // The goal step needs both texts and a number before it can be left forward.
    val goalReady = desire.value.isNotBlank() && title.value.isNotBlank() &&
        targetValueText.value.toIntOrNull() != null

    Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .safeDrawingPadding()
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // During a transition, the outgoing and incoming steps are both composed. The content
            // therefore renders shownStep rather than step.
            AnimatedContent(
                targetState = step,
                modifier = Modifier.weight(1f),
                label = "onboardingStep",
            ) { shownStep ->
                OnboardingStepContent(
                    shownStep,
                    activeTheme,
                    scope,
                    container,
                    presets,
                    desire,
                    title,
                    intensityType,
                    targetValueText,
                    quantityUnit,
                    context,
                    notificationPermissionLauncher,
                    reminderEnabled,
                    reminderHour,
                    reminderMinute,
                )
            }

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Step 0 shows Skip in place of Back.
                if (step > 0) {
                    OutlinedButton(onClick = { currentStep.intValue = step - 1 }, enabled = !saving.value) {
                        Text(stringResource(R.string.onboarding_back))
                    }
                } else {
                    // Skipping leaves without a habit; home then offers to create one.
                    TextButton(
                        onClick = {
                            saving.value = true
                            scope.launch {
                                // Only the completion flag is written here, so no habit is created
                                // on this path.
                                container.repository.markOnboardingCompleted()
                                saving.value = false
                                onFinished()
                            }
                        },
                        enabled = !saving.value,
                    ) {
                        Text(stringResource(R.string.onboarding_skip))
                    }
                }
                // Pushes the forward button to the far end of the row.
                Spacer(Modifier.weight(1f))
                // Steps 0 and 1 show Continue and step 2 shows Finish.
                if (step < 2) {
                    // Step 0 has no inputs, so it can always advance, while step 1 needs
                    // goalReady.
                    Button(
                        onClick = { currentStep.intValue = step + 1 },
                        enabled = step == 0 || goalReady,
                    ) {
                        Text(stringResource(R.string.onboarding_continue))
                    }
                } else {
                    // On click, the text is parsed and raised to at least 1, so "0" or "-5" become
                    // 1. For a TIME goal, "45" is stored as 2700 with the unit "min".
                    Button(
                        onClick = {
                            val value = (targetValueText.value.toIntOrNull() ?: return@Button).coerceAtLeast(1)
                            // TIME goals are entered in minutes and stored in seconds.
                            val targetStored = if (intensityType.value == IntensityType.TIME) value * 60 else value
                            val unitStored = if (intensityType.value == IntensityType.TIME) {
                                "min"
                            } else {
                                // A blank quantity unit such as "  " is stored as "units".
                                quantityUnit.value.ifBlank { "units" }
                            }
                            saving.value = true
                            scope.launch {
                                // The state holders themselves are passed, so the save reads
                                // desire, title, intensity and reminder fields as they stand when
                                // it runs.
                                saveOnboardingHabit(
                                    container, targetStored, unitStored, onFinished, desire, title,
                                    intensityType, reminderEnabled, reminderHour, reminderMinute, saving,
                                )
                            }
                        },
                        enabled = !saving.value && goalReady,
                    ) {
                        Text(stringResource(R.string.onboarding_finish_cta))
                    }
                }
            }
        }
    }
}

/**
 * Creates a daily habit from the onboarding state, then marks onboarding complete, clears saving
 * and calls onFinished. If createHabit throws, the later steps are never reached, so onboarding
 * stays incomplete and saving stays true.
 */
private suspend fun saveOnboardingHabit(
    container: AppContainer,
    targetStored: Int,
    unitStored: String,
    onFinished: () -> Unit,
    desire: MutableState<String>,
    title: MutableState<String>,
    intensityType: MutableState<IntensityType>,
    reminderEnabled: MutableState<Boolean>,
    reminderHour: MutableIntState,
    reminderMinute: MutableIntState,
    saving: MutableState<Boolean>,
) {
    // The active-habit count is read before the new habit is created. With 2 or more existing
    // habits addToToday is true; with 0 or 1 it is false.
    val count = container.repository.getActiveHabitCount()
    // The reminder hour and minute are sent as null when the reminder is off, even if the pickers
    // hold values.
    container.repository.createHabit(
        desire = desire.value,
        title = title.value,
        intensityType = intensityType.value,
        target = targetStored,
        unit = unitStored,
        frequency = FrequencyType.DAILY,
        // all seven day bits set
        127,
        addToToday = count >= 2,
        reminderEnabled = reminderEnabled.value,
        reminderHour = if (reminderEnabled.value) reminderHour.intValue else null,
        reminderMinute = if (reminderEnabled.value) reminderMinute.intValue else null,
    )
    // This runs only after createHabit returns, so completion is recorded only once the habit
    // exists.
    container.repository.markOnboardingCompleted()
    saving.value = false
    // Called last, after saving is reset, so navigation happens only once both writes have
    // finished.
    onFinished()
}
