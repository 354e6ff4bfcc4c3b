/*
 * Stand-in for the ad SDK (com.google.android.gms.ads): an ad service is not rebuilt here.
 * The banner is an empty view; no ad is ever served.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
    }
}
