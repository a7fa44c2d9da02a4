// Stand-in for the Google Mobile Ads SDK: only what
// AdMobRewardedManager calls; behaves like the test ad unit, with no network.
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
    int getAmount();

    String getType();
}
