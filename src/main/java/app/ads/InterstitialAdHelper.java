/*
 * Keeps one interstitial ad loaded, each time with a request built from the current consent state.
 * The ad loads in the constructor and again after every close, and show displays it only when a
 * load has finished.
 */
package app.ads;

import android.app.Activity;
import android.util.Log;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;

public class InterstitialAdHelper {

	private final InterstitialAd interstitialAd;
	private final AdConsentHelper consentHelper;

	public InterstitialAdHelper(Activity activity, String unitId, final String tag) {
		consentHelper = new AdConsentHelper(activity);
		interstitialAd = new InterstitialAd(activity);
		interstitialAd.setAdUnitId(unitId);
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdFailedToLoad(int errorCode) {
				// The failure is only logged under the caller's tag. Nothing loads again here, so
				// show does nothing until some later load succeeds.
				Log.w(tag, "onAdFailedToLoad() error code: " + errorCode);
			}

			@Override
			public void onAdClosed() {
				// Load the next one, so the ad can be shown again.
				interstitialAd.loadAd(consentHelper.createAdRequest());
			}
		});
		interstitialAd.loadAd(consentHelper.createAdRequest());
	}

	public void show(){
		if (interstitialAd.isLoaded()) {
			interstitialAd.show();
		}
	}

}
