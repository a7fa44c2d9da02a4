/*
 * Turns the cached Pro state, habit credits, unlock timestamps and date gaps into an
 * AccessDecision for each gated action, and never changes the LocalAppState it reads. Every
 * evaluate method first calls isProActive, and an active entitlement returns AllowedPro at once,
 * except for streak freezes, which also need monthly freezes left.
 */
package com.soltetia.app.domain

import java.time.LocalDate
import java.time.temporal.ChronoUnit

/**
 * Decide el acceso a cada función según el estado Pro, los créditos y los anuncios recompensados.
 */
object MonetizationPolicy {

    /**
     * With this at 0, a non-negative habit count never passes the free check, so non-Pro users go
     * on to credits or an ad.
     */
    const val FREE_ACTIVE_HABITS_LIMIT = 0

    const val PRO_MONTHLY_USD = 2.99
    const val PRO_YEARLY_DISCOUNT_PCT = 30
    const val PRO_YEARLY_USD = 24.99

    const val WEEK_WINDOW_DAYS = 6L
    /**
     * 15 × 60 × 1000 = 900,000 ms, which is fifteen minutes.
     */
    const val WEEK_UNLOCK_DURATION_MS: Long = 15L * 60L * 1000L

    fun isProActive(state: LocalAppState, nowEpochMs: Long): Boolean {
        if (!state.isProCached) return false
        // A null expiry counts as an entitlement with no end, so a cached Pro flag alone is
        // enough.
        val expiresAt = state.proEntitlementUntilMs ?: return true
        return expiresAt > nowEpochMs
    }

    fun evaluateCreateHabit(
        activeHabitCount: Int,
        state: LocalAppState,
        nowEpochMs: Long,
    ): AccessDecision {
        if (isProActive(state, nowEpochMs)) return AccessDecision.AllowedPro
        if (activeHabitCount < FREE_ACTIVE_HABITS_LIMIT) return AccessDecision.AllowedFree
        if (state.extraHabitCredits > 0) {
            // Carries the credit count left after spending one: 3 credits give
            // AllowedWithCredit(2).
            return AccessDecision.AllowedWithCredit(state.extraHabitCredits - 1)
        }
        return AccessDecision.RequiresRewardedAd(RewardedActionType.CREATE_EXTRA_HABIT)
    }

    fun evaluateViewStats(
        state: LocalAppState,
        nowEpochMs: Long,
    ): AccessDecision {
        if (isProActive(state, nowEpochMs)) return AccessDecision.AllowedPro
        return AccessDecision.RequiresRewardedAd(RewardedActionType.VIEW_STATS)
    }

    fun evaluateFirstDailyLog(
        alreadyWatchedToday: Boolean,
        state: LocalAppState,
        nowEpochMs: Long,
    ): AccessDecision {
        if (isProActive(state, nowEpochMs)) return AccessDecision.AllowedPro
        if (alreadyWatchedToday) return AccessDecision.AllowedFree
        return AccessDecision.RequiresRewardedAd(RewardedActionType.FIRST_DAILY_LOG)
    }

    fun evaluateEditDateLog(
        targetDate: LocalDate,
        today: LocalDate,
        state: LocalAppState,
        nowEpochMs: Long,
    ): AccessDecision {
        if (isProActive(state, nowEpochMs)) return AccessDecision.AllowedPro

        // Positive when targetDate is in the past, so today or a future date gives 0 or less and
        // editing stays free.
        val days = ChronoUnit.DAYS.between(targetDate, today)
        if (days <= 0) return AccessDecision.AllowedFree

        // A date 3 days back (3 ≤ 6) needs a live week unlock or an ad, while 7 days back needs
        // Pro.
        return if (days <= WEEK_WINDOW_DAYS) {
            if (state.weekEditUnlockedUntilMs > nowEpochMs) {
                AccessDecision.AllowedFree
            } else {
                AccessDecision.RequiresRewardedAd(RewardedActionType.UNLOCK_WEEK_LOGS)
            }
        } else {
            AccessDecision.RequiresProSubscription
        }
    }

    fun evaluateFreezeStreak(
        state: LocalAppState,
        nowEpochMs: Long,
    ): AccessDecision {
        // Pro alone is not enough: with no freezes left, even a Pro user gets the rewarded ad
        // path.
        if (isProActive(state, nowEpochMs) && state.proMonthlyFreezesRemaining > 0) {
            return AccessDecision.AllowedPro
        }
        return AccessDecision.RequiresRewardedAd(RewardedActionType.FREEZE_STREAK)
    }
}
