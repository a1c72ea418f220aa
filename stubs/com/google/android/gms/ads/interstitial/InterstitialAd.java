// Stand-in for AdMob's InterstitialAd: always loads; showing counts the show and dismisses at once.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd {
    /** How many interstitials have been shown in this process. */
    public static int shown = 0;

    private FullScreenContentCallback callback;

    InterstitialAd() {
    }

    /** Posts callback.onAdLoaded(a new ad) on the main looper. */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    public void setImmersiveMode(boolean immersive) {
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    /** Counts the show, then posts the dismissal to the callback. */
    public void show(Activity activity) {
        shown++;
        final FullScreenContentCallback cb = callback;
        if (cb != null) new Handler(Looper.getMainLooper()).post(cb::onAdDismissedFullScreenContent);
    }
}
