/*
 * Requests one unified native ad for a unit id and, when it arrives, renders its headline and body
 * into the given CardView, replacing whatever the card held. The loaded ad is kept in a field so
 * destroy can release it, and a later successful load releases the previous ad before storing the
 * new one. A failed load is only logged and leaves the card as it was.
 */
package shared.ads.common;

import android.content.Context;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAdView;

import app.ads.AdConsentHelper;

public class NativeAdLoader {

	private static final String TAG = NativeAdLoader.class.getSimpleName();

	private final Context context;
	private final CardView cardView;
	private final String unitId;
	/**
	 * The ad currently shown, or null before the first load and after destroy.
	 */
	private UnifiedNativeAd nativeAd;

	public NativeAdLoader(Context context, CardView cardView, String unitId) {
		this.context = context;
		this.cardView = cardView;
		this.unitId = unitId;
	}

	public void load(){
		AdLoader adLoader = new AdLoader.Builder(context, unitId)
				.forUnifiedNativeAd(new UnifiedNativeAd.OnUnifiedNativeAdLoadedListener() {
					@Override
					public void onUnifiedNativeAdLoaded(UnifiedNativeAd ad) {
						// Releases the ad being replaced so only one loaded ad is held at a time.
						destroy();
						nativeAd = ad;
						showAd(ad);
					}
				})
				.withAdListener(new AdListener() {
					@Override
					public void onAdFailedToLoad(int errorCode) {
						Log.w(TAG, "onAdFailedToLoad() error code: " + errorCode);
					}
				})
				.build();
		adLoader.loadAd(new AdConsentHelper(context).createAdRequest());
	}

	private void showAd(UnifiedNativeAd ad){
		TextView headline = new TextView(context);
		headline.setText(ad.getHeadline());
		TextView body = new TextView(context);
		body.setText(ad.getBody());

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(headline);
		layout.addView(body);

		UnifiedNativeAdView adView = new UnifiedNativeAdView(context);
		adView.addView(layout);
		adView.setHeadlineView(headline);
		adView.setBodyView(body);
		adView.setNativeAd(ad);

		// Clears the card first so a reload shows one ad rather than a stack of them.
		cardView.removeAllViews();
		cardView.addView(adView);
	}

	public void destroy(){
		if (nativeAd != null) {
			nativeAd.destroy();
			nativeAd = null;
		}
	}

}
