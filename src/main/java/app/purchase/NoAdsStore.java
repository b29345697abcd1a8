/*
 * Stores a "no ads" purchased flag in the default SharedPreferences and keeps a fixed list of four
 * item ids. Callers can look these ids up by index or check a given id against them.
 */
package app.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

public class NoAdsStore {

	/**
	 * The array order fixes the indices: getSku(0) through getSku(3) return these four ids in
	 * turn.
	 */
	private final String[] ITEM_IDS = {
			"app_item_no_ads",
			"app_item_no_ads_2",
			"app_item_no_ads_3",
			"app_item_no_ads_4",
	};

	private Context context;

	public NoAdsStore(Context context) {
		this.context = context;
	}

	public void setPurchased(boolean value){
		// With a null context nothing is written and the call does nothing.
		if (context == null) {
			return;
		}

		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		editor.putBoolean("PURCHASED_ITEM_NO_ADS", value);
		// apply() commits in the background, but later reads in this process see the new value at
		// once.
		editor.apply();
	}

	public boolean isPurchased(){
		// Returns false until a value has been stored.
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PURCHASED_ITEM_NO_ADS", false);
	}

	public int getSkuCount(){
		return ITEM_IDS.length;
	}

	public String getSku(int index){
		// Any index outside 0 to getSkuCount() - 1 throws ArrayIndexOutOfBoundsException.
		return ITEM_IDS[index];
	}

	/**
	 * Matching is exact and case-sensitive, so "APP_ITEM_NO_ADS" is not a match.
	 */
	public boolean hasSku(String itemId){
		if(itemId == null){
			return false;
		}

		for(int i = 0; i < ITEM_IDS.length; i++){
			if(ITEM_IDS[i].equals(itemId)){
				return true;
			}
		}
		return false;
	}

}
