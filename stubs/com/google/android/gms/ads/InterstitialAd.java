// Stand-in for the Google Mobile Ads SDK's InterstitialAd (com.google.android.gms:play-services-ads).
// No ad service is rebuilt: show() opens a plain dialog saying "Ad"; dismissing it closes the ad.
package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

public final class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            loaded = true;
            if (adListener != null) {
                adListener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Shows a loaded ad once; an ad that is not loaded is not shown. */
    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;

        final Dialog dialog = new Dialog(context);
        TextView text = new TextView(context);
        text.setText("Ad");
        text.setGravity(Gravity.CENTER);
        text.setTextColor(Color.DKGRAY);
        text.setBackgroundColor(Color.LTGRAY);
        text.setOnClickListener(v -> dialog.dismiss());
        dialog.setContentView(text, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        dialog.setOnDismissListener(d -> {
            if (adListener != null) {
                adListener.onAdClosed();
            }
        });
        dialog.show();
    }
}
