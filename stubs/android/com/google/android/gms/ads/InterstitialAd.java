/*
 * Stand-in for the ad SDK (com.google.android.gms.ads): an ad service is not rebuilt here.
 * No ad is ever served: each load reports onAdFailedToLoad on the main thread, after the
 * caller has set its listener.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class InterstitialAd {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdListener adListener = new AdListener();

    public InterstitialAd(Context context) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL));
    }

    public void show() {
    }
}
