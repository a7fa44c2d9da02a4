/*
 * Loads and shows rewarded video ads through the Google Mobile Ads SDK, and keeps in private
 * preferences the last date the first-daily-log ad was watched. initializeAndPreload starts the
 * SDK once and fills preloadedAd in the background. showRewardedVideo uses that ad, or loads one
 * on demand when none is ready, and presentAd attaches verification data and callbacks before
 * showing it. Each dismissal or show failure starts another load, so a ready ad is usually waiting
 * for the next call. The caller gets onEarned with the nonce that was sent in the custom data, or
 * onDismissedWithoutReward when loading fails, showing fails, or the ad closes before the reward.
 */
package com.soltetia.app.feature.monetization

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.gms.ads.rewarded.ServerSideVerificationOptions
import com.soltetia.app.core.database.UuidV7
import com.soltetia.app.domain.RewardedActionType

class AdMobRewardedManager(
    private val appContext: Context,
) {
    private val adPrefs: SharedPreferences by lazy {
        appContext.getSharedPreferences(AD_PREFS_NAME, Context.MODE_PRIVATE)
    }
    @Volatile
    private var initialized: Boolean = false

    @Volatile
    private var preloadedAd: RewardedAd? = null

    /**
     * This is an exact string match, so it returns false until a date has been stored.
     */
    fun hasWatchedFirstDailyLogAdToday(dateIso: String): Boolean =
        adPrefs.getString(KEY_LAST_FIRST_LOG_AD_DATE, null) == dateIso

    /**
     * apply() writes to disk in the background, but the in-memory value changes at once, so
     * hasWatchedFirstDailyLogAdToday sees the new date straight away.
     */
    fun markFirstDailyLogAdWatched(dateIso: String) {
        adPrefs.edit().putString(KEY_LAST_FIRST_LOG_AD_DATE, dateIso).apply()
    }

    fun initializeAndPreload() {
        // The flag is set before initialize runs, and runCatching swallows any exception, so a
        // failed start is not retried.
        if (!initialized) {
            initialized = true
            runCatching { MobileAds.initialize(appContext) {} }
        }
        // The preload runs on every call, including calls made after initialization.
        loadNextAd()
    }

    private fun loadNextAd() {
        val request = AdRequest.Builder().build()
        RewardedAd.load(
            appContext,
            TEST_REWARDED_AD_UNIT_ID,
            request,
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    preloadedAd = ad
                }

                // Clearing the slot makes the next showRewardedVideo fall back to an on-demand
                // load.
                override fun onAdFailedToLoad(error: LoadAdError) {
                    preloadedAd = null
                }
            },
        )
    }

    fun showRewardedVideo(
        activity: Activity,
        actionType: RewardedActionType,
        userId: String?,
        deviceId: String,
        onEarned: (clientNonce: String) -> Unit,
        onDismissedWithoutReward: () -> Unit,
    ) {
        val ad = preloadedAd
        if (ad == null) {
            // An ad loaded on demand is shown as soon as it arrives and is never stored in
            // preloadedAd.
            RewardedAd.load(
                activity,
                TEST_REWARDED_AD_UNIT_ID,
                AdRequest.Builder().build(),
                object : RewardedAdLoadCallback() {
                    override fun onAdLoaded(loaded: RewardedAd) {
                        presentAd(activity, loaded, actionType, userId, deviceId, onEarned, onDismissedWithoutReward)
                    }

                    override fun onAdFailedToLoad(error: LoadAdError) {
                        onDismissedWithoutReward()
                    }
                },
            )
            return
        }

        // The slot is emptied before showing, so a second call cannot present the same ad object
        // again.
        preloadedAd = null
        presentAd(activity, ad, actionType, userId, deviceId, onEarned, onDismissedWithoutReward)
    }

    private fun presentAd(
        activity: Activity,
        ad: RewardedAd,
        actionType: RewardedActionType,
        userId: String?,
        deviceId: String,
        onEarned: (clientNonce: String) -> Unit,
        onDismissedWithoutReward: () -> Unit,
    ) {
        val clientNonce = UuidV7.nextString()
        // The custom data carries the same nonce that onEarned receives, so a server-side reward
        // record can be matched to this client event.
        val customPayload = """{"actionType":"${actionType.name}","clientNonce":"$clientNonce","deviceId":"$deviceId"}"""
        val ssv = ServerSideVerificationOptions.Builder()
            .setCustomData(customPayload)
            .apply { if (!userId.isNullOrBlank()) setUserId(userId) }
            .build()
        ad.setServerSideVerificationOptions(ssv)

        // Only the reward listener sets this flag, and dismissal reads it to tell a rewarded close
        // from an early exit.
        var earned = false
        ad.fullScreenContentCallback = object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                loadNextAd()
                if (!earned) onDismissedWithoutReward()
            }

            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                // A show failure always counts as no reward, whatever the value of earned.
                loadNextAd()
                onDismissedWithoutReward()
            }
        }
        ad.show(activity) {
            earned = true
            onEarned(clientNonce)
        }
    }

    companion object {
        private const val AD_PREFS_NAME: String = "soltetia_ad_prefs"
        private const val KEY_LAST_FIRST_LOG_AD_DATE: String = "last_first_log_ad_date"
        const val TEST_REWARDED_AD_UNIT_ID: String = "ca-app-pub-3940256099942544/5224354917"
    }
}
