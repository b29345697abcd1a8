// Stand-in for the Google Mobile Ads SDK's AdMobAdapter (com.google.android.gms:play-services-ads):
// only the class that network extras are keyed by; no ad service is rebuilt.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
    private AdMobAdapter() {
    }
}
