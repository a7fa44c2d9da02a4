package com.soltetia.app.feature.onboarding

import com.soltetia.app.domain.IntensityType

/**
 * A ready-made goal offered on the goal step. A null targetValue leaves the target field empty.
 */
internal data class OnboardingPreset(
    val desire: String,
    val title: String,
    val intensity: IntensityType,
    val targetValue: Int?,
    val unit: String,
)
