/*
 * Decides how ads may be requested, from stored consent. A purchase in NoAdsStore turns ads off, a
 * location outside the EEA allows personalized ads, and inside the EEA the stored choice picks
 * personalized or not. The setters write both flags to default shared preferences, and each
 * getConsentState or createAdRequest call reads them again, so a write shows up in the next
 * request.
 */
package app.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.preference.PreferenceManager;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;

import app.purchase.NoAdsStore;

public class AdConsentHelper {

	private static final String KEY_LOCATION_IN_EEA = "AD_CONSENT_LOCATION_IN_EEA";
	private static final String KEY_PERSONALIZED_ADS = "AD_CONSENT_PERSONALIZED_ADS";

	private Context context;

	public AdConsentHelper(Context context) {
		this.context = context;
	}

	public AdConsentState getConsentState(){
		if (new NoAdsStore(context).isPurchased()) {
			return AdConsentState.NOT_NEED;
		}

		// An unknown location counts as in the EEA until the consent update says otherwise.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		if (!sp.getBoolean(KEY_LOCATION_IN_EEA, true)) {
			return AdConsentState.PERSONALIZED;
		}
		// In or possibly in the EEA with no choice stored yet, the user still has to be asked.
		if (!sp.contains(KEY_PERSONALIZED_ADS)) {
			return AdConsentState.WARNING;
		}
		// The default true is not used, because contains has already confirmed the key.
		return sp.getBoolean(KEY_PERSONALIZED_ADS, true) ? AdConsentState.PERSONALIZED : AdConsentState.NON_PERSONALIZED;
	}

	public boolean isAdsEnabled(){
		return getConsentState() != AdConsentState.NOT_NEED;
	}

	public void setLocationInEea(boolean value){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_LOCATION_IN_EEA, value);
		editor.apply();
	}

	public void setPersonalizedAds(boolean value){
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean(KEY_PERSONALIZED_ADS, value);
		editor.apply();
	}

	public AdRequest createAdRequest(){
		AdRequest.Builder builder = new AdRequest.Builder();
		if (getConsentState() == AdConsentState.NON_PERSONALIZED) {
			Bundle extras = new Bundle();
			// The npa extra set to "1" asks AdMob for non-personalized ads. Every other state,
			// WARNING included, gets a plain request.
			extras.putString("npa", "1");
			builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
		}
		return builder.build();
	}

}
