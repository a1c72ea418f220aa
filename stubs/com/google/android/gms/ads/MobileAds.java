// Stand-in for AdMob's MobileAds: initialization succeeds at once and is remembered for the process.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.initialization.AdapterStatus;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Map;

public final class MobileAds {
    private static InitializationStatus status = null;

    private MobileAds() {
    }

    /** Throws IllegalStateException until initialize has been called in this process. */
    public static InitializationStatus getInitializationStatus() {
        if (status == null) throw new IllegalStateException("MobileAds.initialize() must be called first");
        return status;
    }

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        final InitializationStatus s = new InitializationStatus(Map.of("com.google.android.gms.ads.MobileAds", new AdapterStatus()));
        status = s;
        if (listener != null) new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationComplete(s));
    }
}
