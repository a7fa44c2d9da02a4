/*
 * Holds device-level app state in local_app_state: the device id, login identity, locale, last
 * pulled server version, cached Pro entitlement and freeze counts, and UI settings. The id
 * defaults to 1, so rows built without an explicit id all share that primary key. Flags such as
 * isProCached and onboardingCompleted are stored as 0/1 integers, not booleans.
 */
package com.soltetia.app.core.database

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Only localDeviceId and updatedAtMs have no defaults, so callers must supply them. The themeStyle
 * and onboardingCompleted defaults match the column defaults that the 2→3 and 3→4 migrations add.
 */
@Entity(tableName = "local_app_state")
data class LocalAppStateEntity(
    @PrimaryKey
    val id: Int = 1,
    @ColumnInfo(name = "local_device_id")
    val localDeviceId: String,
    @ColumnInfo(name = "logged_in_user_id")
    val loggedInUserId: String? = null,
    @ColumnInfo(name = "logged_in_email")
    val loggedInEmail: String? = null,
    @ColumnInfo(name = "preferred_locale")
    val preferredLocale: String = "en",
    @ColumnInfo(name = "locale_confirmed_on_register")
    val localeConfirmedOnRegister: Int = 0,
    @ColumnInfo(name = "last_pull_server_version")
    val lastPullServerVersion: Long = 0L,
    @ColumnInfo(name = "is_pro_cached")
    val isProCached: Int = 0,
    @ColumnInfo(name = "pro_entitlement_until_ms")
    val proEntitlementUntilMs: Long? = null,
    @ColumnInfo(name = "pro_monthly_freezes_remaining")
    val proMonthlyFreezesRemaining: Int = 0,
    @ColumnInfo(name = "extra_habit_credits")
    val extraHabitCredits: Int = 0,
    @ColumnInfo(name = "week_edit_unlocked_until_ms")
    val weekEditUnlockedUntilMs: Long = 0L,
    @ColumnInfo(name = "theme_style")
    val themeStyle: String = "CLASSIC",
    @ColumnInfo(name = "onboarding_completed")
    val onboardingCompleted: Int = 0,
    @ColumnInfo(name = "updated_at_ms")
    val updatedAtMs: Long
)
