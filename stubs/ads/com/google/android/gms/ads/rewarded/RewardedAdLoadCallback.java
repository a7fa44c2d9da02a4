// Stand-in for the Google Mobile Ads SDK: only what
// AdMobRewardedManager calls; behaves like the test ad unit, with no network.
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {}

    public void onAdFailedToLoad(LoadAdError loadAdError) {}
}
