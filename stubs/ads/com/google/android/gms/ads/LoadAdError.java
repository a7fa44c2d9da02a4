// Stand-in for the Google Mobile Ads SDK: only what
// AdMobRewardedManager calls; behaves like the test ad unit, with no network.
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }
}
