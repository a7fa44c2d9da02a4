/*
 * Immutable snapshot of device-local state: sign-in identity, locale, last pulled server version,
 * cached Pro entitlement, freezes, credits and edit unlock time. Instances built without
 * themeStyle or onboardingCompleted get CLASSIC and false.
 */
package com.soltetia.app.domain

import com.soltetia.app.core.i18n.SupportedLocale

data class LocalAppState(
    val localDeviceId: String,
    val loggedInUserId: String?,
    val loggedInEmail: String?,
    val preferredLocale: SupportedLocale,
    val localeConfirmedOnRegister: Boolean,
    val lastPullServerVersion: Long,
    val isProCached: Boolean,
    val proEntitlementUntilMs: Long?,
    val proMonthlyFreezesRemaining: Int,
    val extraHabitCredits: Int,
    val weekEditUnlockedUntilMs: Long,
    val themeStyle: AppThemeStyle = AppThemeStyle.CLASSIC,
    val onboardingCompleted: Boolean = false
)
