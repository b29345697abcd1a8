/*
 * Wraps one AdView of a given ad unit and size for the host to place in a layout and forwards
 * pause, resume and destroy to it; each load takes its request from AdConsentHelper.
 */
package lib.common.ads;

import android.content.Context;
import android.view.View;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import app.ads.AdConsentHelper;

public class BannerAd {

	private final Context context;
	private final AdView adView;

	public BannerAd(Context context, String unitId, AdSize adSize) {
		this.context = context;
		adView = new AdView(context);
		adView.setAdSize(adSize);
		adView.setAdUnitId(unitId);
	}

	public View getView(){
		return adView;
	}

	public void load(){
		// A new helper and request are built on each call rather than kept from construction.
		adView.loadAd(new AdConsentHelper(context).createAdRequest());
	}

	public void pause(){
		adView.pause();
	}

	public void resume(){
		adView.resume();
	}

	public void destroy(){
		adView.destroy();
	}

}
