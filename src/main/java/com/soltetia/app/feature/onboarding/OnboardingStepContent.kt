/*
 * Draws the body of one onboarding step. `currentStep` picks which step is shown: 0 is a welcome
 * screen with a theme picker, 1 is a habit form, and any other value is a summary with a reminder
 * opt-in. Every form value is a `MutableState` owned by the caller. This function only reads those
 * values and writes user edits back into them, so entries survive when the user moves between
 * steps. Theme taps start coroutines on the caller's `scope`, and the chosen option only changes
 * after the caller passes in a new `activeTheme`.
 */
package com.soltetia.app.feature.onboarding

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.soltetia.app.AppContainer
import com.soltetia.app.R
import com.soltetia.app.domain.AppThemeStyle
import com.soltetia.app.domain.IntensityType
import com.soltetia.app.ui.components.SoltetiaBrandMark
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Because this is an extension on `AnimatedContentScope`, it can only be called from inside an
 * `AnimatedContent` content lambda, once for each step the caller animates to. `FlowRow` needs the
 * opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun AnimatedContentScope.OnboardingStepContent(
    currentStep: Int,
    activeTheme: AppThemeStyle,
    scope: CoroutineScope,
    container: AppContainer,
    presets: List<OnboardingPreset>,
    desire: MutableState<String>,
    title: MutableState<String>,
    intensityType: MutableState<IntensityType>,
    targetValueText: MutableState<String>,
    quantityUnit: MutableState<String>,
    context: Context,
    notificationPermissionLauncher: ManagedActivityResultLauncher<String, Boolean>,
    reminderEnabled: MutableState<Boolean>,
    reminderHour: MutableIntState,
    reminderMinute: MutableIntState
) {
    // The whole step scrolls vertically, so long forms or large fonts do not clip the later
    // fields. Each `when` branch puts its items straight into this `Column`, so the 16dp spacing
    // falls between every item in the step.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        // Only 0 and 1 are matched exactly. Every other value, including 2, any larger number or a
        // negative one, falls to the summary branch.
        when (currentStep) {

            0 -> {
                // This 8dp is added on top of the column's 16dp spacing, so the brand mark sits a
                // little lower than the other items.
                Spacer(Modifier.height(8.dp))
                SoltetiaBrandMark(size = 56.dp)
                Text(
                    text = stringResource(R.string.onboarding_step1_title),
                    style = MaterialTheme.typography.headlineLarge
                )

                Text(
                    text = stringResource(R.string.onboarding_step1_subtitle),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // The chips wrap onto new lines when the width runs out. Their click handlers are
                // empty, so they only label features and change no state.
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    AssistChip(onClick = {}, label = { Text(stringResource(R.string.onboarding_chip_desire)) })
                    AssistChip(onClick = {}, label = { Text(stringResource(R.string.onboarding_chip_limit)) })
                    AssistChip(onClick = {}, label = { Text(stringResource(R.string.onboarding_chip_progress)) })
                }

                Spacer(Modifier.height(4.dp))
                Text(
                    text = stringResource(R.string.theme_section_title),
                    style = MaterialTheme.typography.titleMedium
                )
                // Each of the three options has weight 1f, so they split the row width equally
                // whatever their label lengths.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // The option shows as selected only while `activeTheme` equals its enum value.
                    // The apply call runs in a coroutine started on `scope`, so the click returns
                    // at once and the highlight moves when the caller recomposes with the new
                    // theme.
                    OnboardingThemeOption(
                        label = stringResource(R.string.theme_classic),
                        selected = activeTheme == AppThemeStyle.CLASSIC,
                        sampleColors = listOf(Color(0xFFFAF9F6), Color(0xFF047857), Color(0xFF10B981)),
                        onSelect = { scope.launch { applyClassicTheme(container) } },
                        modifier = Modifier.weight(1f)
                    )
                    OnboardingThemeOption(
                        label = stringResource(R.string.theme_modern_noir),
                        selected = activeTheme == AppThemeStyle.MODERN_NOIR,
                        sampleColors = listOf(Color(0xFF09090B), Color(0xFFF4F4F5), Color(0xFF818CF8)),
                        onSelect = { scope.launch { applyModernNoirTheme(container) } },
                        modifier = Modifier.weight(1f)
                    )
                    OnboardingThemeOption(
                        label = stringResource(R.string.theme_blossom),
                        selected = activeTheme == AppThemeStyle.BLOSSOM,
                        sampleColors = listOf(Color(0xFFFFF7FA), Color(0xFFDB2777), Color(0xFFA855F7)),
                        onSelect = { scope.launch { applyBlossomTheme(container) } },
                        modifier = Modifier.weight(1f)
                    )
                }

            }

            // This is the habit form. Every field writes into caller-owned state, so text typed
            // here is still present on the summary step.
            1 -> {
                Text(
                    text = stringResource(R.string.onboarding_step2_title),
                    style = MaterialTheme.typography.headlineSmall
                )

                Text(
                    text = stringResource(R.string.onboarding_step2_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // One chip is made for each preset, labelled with its desire text. Tapping a
                    // chip overwrites all five form fields at once and discards earlier typing. A
                    // null `targetValue` becomes an empty string, so a preset with no target
                    // clears the number field; a target of 15 becomes "15".
                    presets.forEach { preset ->
                        AssistChip(
                            onClick = {
                                desire.value = preset.desire
                                title.value = preset.title
                                intensityType.value = preset.intensity
                                targetValueText.value =
                                    preset.targetValue?.toString().orEmpty()
                                quantityUnit.value = preset.unit
                            },
                            label = { Text(preset.desire) }
                        )
                    }
                }

                // These are free-text fields with no trimming or validation here. Whatever is
                // typed, including leading spaces, is stored as is.
                OutlinedTextField(
                    value = desire.value,
                    onValueChange = { desire.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.pillar_desire_label)) },
                    placeholder = { Text(stringResource(R.string.pillar_desire_hint)) },
                    singleLine = true
                )

                OutlinedTextField(
                    value = title.value,
                    onValueChange = { title.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { Text(stringResource(R.string.pillar_habit_label)) },
                    placeholder = { Text(stringResource(R.string.pillar_habit_hint)) },
                    singleLine = true
                )

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                    // Choosing TIME fills in "30" only when the target is blank or only
                    // whitespace. If the target is "45" and the user switches from quantity to
                    // time, "45" is kept and not reset.
                    FilterChip(
                        selected        = intensityType.value == IntensityType.TIME,
                        onClick         = {
                            intensityType.value = IntensityType.TIME
                            if (targetValueText.value.isBlank()) targetValueText.value = "30"
                        },
                        label           = { Text(stringResource(R.string.intensity_time)) }
                    )
                    // This mirrors the TIME chip with a default of "20". Because each chip keeps
                    // any non-blank value, the default appears only when the field is empty.
                    FilterChip(
                        selected        = intensityType.value == IntensityType.QUANTITY,
                        onClick         = {
                            intensityType.value = IntensityType.QUANTITY
                            if (targetValueText.value.isBlank()) targetValueText.value = "20"
                        },
                        label           = { Text(stringResource(R.string.intensity_quantity)) }
                    )
                }

                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // Every non-digit character is dropped on each edit, so a paste of "1,5 km" is
                    // stored as "15" and a lone "-" becomes empty. The field label switches
                    // between minutes and quantity, but the stored text is the same value in both
                    // modes.
                    OutlinedTextField(
                        value = targetValueText.value,
                        onValueChange = {
                            targetValueText.value = it.filter { ch -> ch.isDigit() }
                        },
                        modifier = Modifier.weight(1f),
                        label = {
                            Text(
                                if (intensityType.value == IntensityType.TIME) stringResource(R.string.target_minutes_label)
                                else stringResource(R.string.target_quantity_label)
                            )
                        },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )

                    // The unit field appears only in QUANTITY mode. Switching to TIME hides it but
                    // leaves `quantityUnit` unchanged, so the old unit comes back if the user
                    // switches again.
                    if (intensityType.value == IntensityType.QUANTITY) {
                        OutlinedTextField(
                            value = quantityUnit.value,
                            onValueChange = { quantityUnit.value = it },
                            modifier = Modifier.weight(1f),
                            label = { Text(stringResource(R.string.unit_label)) },
                            singleLine = true
                        )
                    }
                }
            }

            else -> {
                Text(
                    text = stringResource(R.string.onboarding_step3_title),
                    style = MaterialTheme.typography.headlineSmall
                )
                Text(
                    text = stringResource(R.string.onboarding_step3_subtitle),
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                // This is the unit suffix for the summary preview. TIME always gives "min". Any
                // other intensity uses the typed unit, so "pages" stays "pages".
                val unitPreview = if (intensityType.value == IntensityType.TIME) {
                    "min"
                } else {
                    // A blank or whitespace-only unit falls back to "units". The value is only
                    // used for the preview and is not written back into `quantityUnit`.
                    quantityUnit.value.ifBlank { "units" }
                }

                Card(
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // The state holders themselves are passed, not their values, so the preview
                    // reads the current desire, title and target text each time it recomposes.
                    OnboardingPreviewCard(unitPreview, desire, title, targetValueText)
                }

                // Reminder opt-in
                Card(
                    shape = RoundedCornerShape(18.dp),
                    colors = CardDefaults.cardColors(
                        containerColor = MaterialTheme.colorScheme.surface
                    ),
                    border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
                ) {
                    // Context, the permission launcher and the reminder state are only passed
                    // through here. This function never starts the launcher or reads the hour and
                    // minute itself.
                    OnboardingReminderCard(context, notificationPermissionLauncher, reminderEnabled, reminderHour, reminderMinute)
                }
            }
        }
    }
}
