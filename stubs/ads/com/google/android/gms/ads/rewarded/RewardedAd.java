// Stand-in for the Google Mobile Ads SDK: only what
// AdMobRewardedManager calls; behaves like the test ad unit, with no network.
package com.google.android.gms.ads.rewarded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.OnUserEarnedRewardListener;

public class RewardedAd {
    private final String adUnitId;
    private ServerSideVerificationOptions serverSideVerificationOptions;
    private FullScreenContentCallback fullScreenContentCallback;

    private RewardedAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Like the test ad unit: every load succeeds, reported on the main thread. */
    public static void load(Context context, String adUnitId, AdRequest adRequest, RewardedAdLoadCallback loadCallback) {
        RewardedAd ad = new RewardedAd(adUnitId);
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(ad));
    }

    /**
     * Stored but never read: unlike the SDK, no verification callback carries this user id or
     * custom data.
     */
    public void setServerSideVerificationOptions(ServerSideVerificationOptions options) {
        this.serverSideVerificationOptions = options;
    }

    public FullScreenContentCallback getFullScreenContentCallback() { return fullScreenContentCallback; }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.fullScreenContentCallback = callback;
    }

    /** The ad "plays" at once: the reward goes to the listener, then the dismissal is reported. */
    public void show(Activity activity, OnUserEarnedRewardListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            listener.onUserEarnedReward(new RewardItem() {
                // Always 10 coins; the SDK reports the ad unit's configured reward.
                @Override public int getAmount() { return 10; }
                @Override public String getType() { return "coins"; }
            });
            FullScreenContentCallback callback = fullScreenContentCallback;
            if (callback != null) callback.onAdDismissedFullScreenContent();
        });
    }
}
