/*
 * Models the outcomes of an access check: free or pro access, using a credit, watching a rewarded
 * ad, or needing a subscription.
 */
package com.soltetia.app.domain

sealed class AccessDecision {
    data object AllowedFree : AccessDecision()
    data object AllowedPro : AccessDecision()
    data class AllowedWithCredit(val remainingAfterUse: Int) : AccessDecision()
    data class RequiresRewardedAd(val actionType: RewardedActionType) : AccessDecision()
    data object RequiresProSubscription : AccessDecision()
}
